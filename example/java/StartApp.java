/*
 * Runs one Robolectric test through JUnitCore and turns its outcome into the process exit code.
 * The test prepares the key store, starts SplashActivity from the package's launch intent and
 * drains the main looper. It then reports the latest toast, every visible text in the window, and
 * which activity would be in front.
 */
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import otl.snkl.SnorkelOTP.SplashActivity;

/**
 * Starts the app on the Robolectric host as the launcher would: the launcher intent opens
 * SplashActivity, its integrity gate runs, and what the user then sees is printed.
 */
public final class StartApp {
    public static void main(String[] args) {
        // Exit status is 0 when the single test passes and 1 on any failure or error.
        System.exit(JUnitCore.runClasses(Launch.class).wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static final class Launch {
        @Test
        public void launch() {
            // Installed before the activity is built, so it is in place before any app code runs.
            stubs.AndroidKeyStoreStub.install();
            Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage("otl.snkl.SnorkelOTP");
            // setup() drives the activity through create, start and resume and makes it visible,
            // so startup callbacks have run before the checks below.
            Activity front = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
            // Runs work that startup posted to the main thread, so its effects show up in the
            // output.
            Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            if (ShadowToast.getLatestToast() != null) {
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            printTexts(front.getWindow().getDecorView());
            // Null means the activity started nothing; the else branch then reports whether it is
            // finishing.
            Intent next = Shadows.shadowOf(front).getNextStartedActivity();
            System.out.println("front: " + (next != null ? next.getComponent().getClassName()
                    : front.getClass().getName() + (front.isFinishing() ? " (finishing)" : "")));
        }

        /**
         * Walks the view tree depth first; isShown() skips a text view when it or any ancestor is
         * hidden.
         */
        private static void printTexts(View view) {
            if (view instanceof TextView && view.isShown()) {
                System.out.println("text: " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printTexts(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
