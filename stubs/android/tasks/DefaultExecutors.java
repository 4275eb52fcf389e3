// Stand-in for Google Play services TaskExecutors: the main-thread executor task listeners run on.
package tasks;

import androidx.biometric.l_2;

public final class DefaultExecutors {
    public static final l_2 mainThread = new l_2(0);
}
