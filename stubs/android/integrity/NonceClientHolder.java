// Stand-in for Play Integrity's process-wide component holder: the one shared client.
package integrity;

public final class NonceClientHolder {
    public static NonceClient instance;
}
