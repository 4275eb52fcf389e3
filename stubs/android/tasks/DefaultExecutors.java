// Stand-in for Google Play services TaskExecutors: the main-thread executor task listeners run on.
package tasks;

import androidx.biometric.MainThreadExecutor;

public final class DefaultExecutors {
    public static final MainThreadExecutor mainThread = new MainThreadExecutor(0);
}
