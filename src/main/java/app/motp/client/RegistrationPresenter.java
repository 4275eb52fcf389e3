/*
 * Holds only a final reference to the flow controller and has no behaviour of its own;
 * PageClickListener builds one for each biometric setup request.
 */
package app.motp.client;

/**
 * Owner of the request that BiometricSetupTask completes: it leads back to the flow controller.
 */
public final class RegistrationPresenter {
    public final RegistrationManager manager;

    public RegistrationPresenter(RegistrationManager manager) {
        this.manager = manager;
    }
}
