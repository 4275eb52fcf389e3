// Stand-in for androidx.biometric (served only by Google's Maven): the main-thread executor.
package androidx.biometric;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Main-thread executor: each task is posted to the main looper. The int names the R8-merged
 * origin (biometric prompt, Play services task callbacks); every kind behaves the same.
 */
public final class l_2 implements Executor {

    public l_2(int kind) {
    }

    @Override
    public void execute(Runnable command) {
        new Handler(Looper.getMainLooper()).post(command);
    }
}
