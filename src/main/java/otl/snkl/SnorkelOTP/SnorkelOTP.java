/*
 * Main activity of the OTP flow: it routes Enter presses, swipes, back presses and activity
 * results to the RegistrationManager in flowController, choosing the action by its currentPageId.
 * onCreate and onResume each pass an InitTask, with argument 0 and 1, to runIntegrityChecks.
 * flowController is read by the handlers but never assigned in this class. On pause the keyboard
 * is hidden and the timer cancelled, and pages 10 and 16 finish the activity; on destroy the input
 * state is cleared.
 */
package otl.snkl.SnorkelOTP;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import base.BaseActivity;

import app.motp.client.AppStateChecker;
import app.motp.client.DialogButtonListener;
import app.motp.client.DismissClickListener;
import app.motp.client.InitTask;
import app.motp.client.MessageDialog;
import app.motp.client.RegistrationManager;

import otl.xorkee.xorkeeInternal;

public class SnorkelOTP extends BaseActivity {

    /**
     * Touch-down coordinates in whole pixels, saved on ACTION_DOWN and compared on ACTION_UP to
     * classify a swipe.
     */
    public int touchStartX = 0, touchStartY = 0;

    /**
     * Not assigned in this class; handlers read its currentPageId, and onBackPressed treats null
     * as having no flow yet and simply offers to exit.
     */
    public RegistrationManager flowController = null;
    /**
     * Self-reference set in onCreate and used as the Context for dialogs and for AppStateChecker.
     */
    public SnorkelOTP activity = null;

    static {
        try {
            // A load failure is caught and discarded, so class initialisation never fails because
            // of it.
            System.loadLibrary("native-lib");
        } catch (UnsatisfiedLinkError e) {
            e.getLocalizedMessage();
        }
    }


    @Override
    public final boolean dispatchKeyEvent(final KeyEvent event) {
        // Only the release of Enter acts, so one press submits once instead of on both down and
        // up; the event still goes on to super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                hideKeyboard();

                // Enter submits the current page of the flow
                RegistrationManager otpFlow = flowController;
                // Page 1 submits a new password, pages 5 and 6 submit the password, page 19 does
                // nothing and any other page only prints; for example, Enter on page 6 calls
                // onPasswordSubmit.
                int pageId = otpFlow.currentPageId;
                if (pageId != 1) {
                    if (pageId != 19) {
                        if (pageId != 5) {
                            if (pageId != 6) {
                                System.out.print("default");
                            } else
                                otpFlow.onPasswordSubmit();
                        } else
                            otpFlow.onPasswordSubmit();
                    }
                } else
                    otpFlow.onNewPasswordSubmit();

            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        int y = (int) ev.getY();
        // Coordinates are truncated to ints to match the stored start values.
        int x = (int) ev.getX();
        try {
            if (action == MotionEvent.ACTION_DOWN) {
                touchStartX = (int) ev.getX();
                touchStartY = (int) ev.getY();
            } else if (action == MotionEvent.ACTION_UP) {
                // 1 right, 2 left, 3 up, 4 down swipe; 0 and 5 for short moves
                int direction;

                try {
                    // The axis with the larger movement wins, and ties go to the vertical branch;
                    // more than 30 px along it counts as a swipe. For example, down at (100,200)
                    // and up at (60,210) gives dx = -40 and dy = 10, so direction 2.
                    if (Math.abs(x - touchStartX) > Math.abs(y - touchStartY))
                        direction = (x - touchStartX) > 30 ? 1 : (x - touchStartX) < -30 ? 2 : 0;
                    else
                        direction = (y - touchStartY) > 30 ? 4 : (y - touchStartY) < -30 ? 3 : 5;
                } catch (Exception e1) {
                    e1.printStackTrace();
                    direction = 0;
                }

                // A right swipe only hides the keyboard; no flow method is called for any page.
                if (direction == 1) {
                    hideKeyboard();
                    RegistrationManager otpFlow = flowController;
                    int pageId = otpFlow.currentPageId;
                    if (pageId != 5) {
                        if (pageId != 10) {
                            if (pageId != 18 && pageId != 19) {
                                System.out.print("default");
                            }
                        } else {
                            int accountCount = otpFlow.otpStore.profileCount;
                        }
                    }
                } else if (direction == 2) {
                    // On a left swipe, page 1 submits a new password, 5 and 6 submit the password,
                    // 12 changes it and 13 shows the token page; other pages are ignored.
                    if (flowController != null) {
                        hideKeyboard();

                        RegistrationManager otpFlow = flowController;
                        switch (otpFlow.currentPageId) {
                            case 1:
                                otpFlow.onNewPasswordSubmit();
                                break;
                            case 5:
                                otpFlow.onPasswordSubmit();
                                break;
                            case 6:
                                otpFlow.onPasswordSubmit();
                                break;
                            case 12:
                                otpFlow.onChangePassword();
                                break;
                            case 13:
                                otpFlow.showTokenPage(false);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        } catch (Exception e1) {
            // Exceptions from the flow are printed here so the event is still passed to super
            // below.
            e1.printStackTrace();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public final void onActivityResult(int mode, int result, Intent intent) {
        // Only request code 1 is handled. Result 0 (RESULT_CANCELED) goes to the password page
        // when AppStateChecker reports the activity active, otherwise to the token page; any other
        // result finishes when the returned intent carries IsAppExit.
        if (mode == 1) {
            if (result == 0) {
                if (AppStateChecker.isActive(activity)) {
                    flowController.showPasswordPageQuietly();
                } else {
                    flowController.showTokenPage(false);
                }
            } else if (intent != null) {
                if (intent.hasExtra("IsAppExit")) {
                    finish();
                }
            }
        }
        super.onActivityResult(mode, result, intent);
    }

    @Override
    public final void onBackPressed() {
        // Back depends on the page: 19 re-selects the current profileIndex, and 10 cancels the
        // timer with more than one profile, offers exit with exactly one and does nothing with
        // none. Pages 5 and 18 consume it, and any other page or a null flow shows the exit
        // dialog. super is never called, so back does not close the activity by default.
        if (flowController != null) {
            RegistrationManager otpFlow = flowController;
            int pageId = otpFlow.currentPageId;
            if (pageId != 5) {
                if (pageId != 10) {
                    if (pageId != 18) {
                        if (pageId != 19) {
                            showExitDialog();
                        } else
                            otpFlow.onSerialSelected(null, otpFlow.profileIndex);
                    }
                } else {
                    int accountCount = otpFlow.otpStore.profileCount;
                    if (accountCount > 1) {
                        otpFlow.cancelTimer();
                    } else if (accountCount == 1) {
                        showExitDialog();
                    }
                }
            }
        } else {
            showExitDialog();
        }

    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Set before the checks start, since handlers such as showExitDialog use it as the dialog
        // context.
        activity = this;
        xorkeeInternal integrityGuard = new xorkeeInternal(this);
        integrityGuard.runIntegrityChecks(new InitTask(this, integrityGuard, 0));
    }

    @Override
    public final void onDestroy() {
        // Hides the keyboard, then exitApp(false) drops the input manager without finishing again;
        // errors are printed so super.onDestroy still runs.
        try {
            RegistrationManager otpFlow = flowController;
            if (otpFlow != null) {
                otpFlow.hideKeyboard();
            }
            exitApp(false);
        } catch (Exception ex) {
            System.out.print(ex.getMessage());
        }
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        RegistrationManager otpFlow = flowController;
        if (otpFlow != null) {
            otpFlow.hideKeyboard();
        }
        otpFlow = this.flowController;
        if (otpFlow != null) {
            // The timer is cancelled on every pause, whatever the page.
            otpFlow.cancelTimer();
        }
        otpFlow = this.flowController;
        // Leaving the screen while on page 10 or 16 finishes the activity instead of keeping it in
        // the back stack.
        if ((otpFlow != null && otpFlow.currentPageId == 10) || (otpFlow != null && otpFlow.currentPageId == 16)) {
            finish();
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        xorkeeInternal triLayerGuard = new xorkeeInternal(this);
        // onResume also runs right after onCreate, so on first launch the check with argument 1
        // follows the one with argument 0.
        triLayerGuard.runIntegrityChecks(new InitTask(this, triLayerGuard, 1));
    }

    public final void showExitDialog() {
        try {
            // Any exception is swallowed, so if the dialog cannot be built or configured the user
            // may see no prompt. OK gets a DismissClickListener with 0 and Cancel a
            // DialogButtonListener with 5.
            final MessageDialog dialog = new MessageDialog(activity);
            dialog.show();
            dialog.messageView.setText("Do you want to exit Example OTP application?");
            dialog.okButton.setOnClickListener(new DismissClickListener(this, dialog, 0));
            dialog.cancelButton.setOnClickListener(new DialogButtonListener(dialog, 5));
        } catch (Exception ignored) {
        }
    }

    /**
     * Drops the flow's input manager and forces the soft keyboard hidden; only with finishActivity
     * true does finishAffinity also close this activity and those below it in the task with the
     * same affinity.
     */
    public final void exitApp(boolean finishActivity) {
        try {
            RegistrationManager otpFlow = flowController;
            if (otpFlow != null) {
                otpFlow.hideKeyboard();
                flowController.inputMethodManager = null;
            }
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } catch (Exception ignored) {
            System.out.println();
        }
        if (finishActivity) {
            finishAffinity();
        }
    }

    public final void hideKeyboard() {
        try {
            View currentFocus = getCurrentFocus();
            // With no focused view there is no window token to hide from, so nothing is done.
            if (currentFocus != null) {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println();
        }
    }

    /**
     * Shows message in a one-button dialog: OK is hidden, and Cancel is centred, relabelled OK and
     * given a DismissClickListener with 1.
     */
    public final void showErrorDialog(String message) {
        MessageDialog messageDialog;
        try {
            messageDialog = new MessageDialog(activity);
            messageDialog.show();
            messageDialog.messageView.setText(message);
            messageDialog.okButton.setVisibility(View.GONE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) messageDialog.cancelButton.getLayoutParams();
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            // Passing 0 to addRule removes the start alignment, which would otherwise compete with
            // CENTER_HORIZONTAL.
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START, 0);
            messageDialog.cancelButton.setLayoutParams(layoutParams);
            messageDialog.cancelButton.setText("OK");
            messageDialog.cancelButton.setGravity(Gravity.CENTER);
            messageDialog.cancelButton.setOnClickListener(new DismissClickListener(this, messageDialog, 1));
            // Only the session-expired text, compared without case, goes on to the dimming step;
            // any other message returns here.
            if (!message.equalsIgnoreCase("Session Expired. Please restart the application.")) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The return is also required because messageDialog is not definitely assigned after a
            // failure.
            return;
        }

        // An expired session fully dims the screen behind the dialog
        try {
            WindowManager.LayoutParams layoutParams = messageDialog.getWindow().getAttributes();
            // dimAmount runs from 0 (no dim) to 1 (fully dark).
            layoutParams.dimAmount = 1.0f;
            messageDialog.getWindow().setAttributes(layoutParams);
            messageDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        } catch (Exception ignored) {
        }
    }
}
