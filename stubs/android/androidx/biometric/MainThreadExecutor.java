// Stand-in for androidx.biometric (see BiometricPrompt): the main-thread executor.
package androidx.biometric;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Main-thread executor: each task is posted to the main looper. The int names the
 * caller (biometric prompt, Play services task callbacks); every kind behaves the same.
 */
public final class MainThreadExecutor implements Executor {

    public MainThreadExecutor(int kind) {
    }

    @Override
    public void execute(Runnable command) {
        new Handler(Looper.getMainLooper()).post(command);
    }
}
