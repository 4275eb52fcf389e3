// Stand-in for Play Integrity IntegrityManager: no Play Store service or backend exists here, so every request fails.
package integrity;

import tasks.NonceTask;

public final class NonceApi {

    /**
     * Returns a task already failed with the integrity API's "not available" error (-1); no token
     * or verdict is ever produced.
     */
    public NonceTask request(NonceRequest request) {
        NonceTask task = new NonceTask();
        task.complete(null, new IllegalStateException("Integrity API error (-1): API not available on this device"));
        return task;
    }
}
