/*
 * One-method callback with no arguments, so an implementation learns only that the gate passed.
 */
package callbacks;

/**
 * Called once the integrity gate has passed.
 */
public interface ResultCallback {
    void onSuccess();
}
