/*
 * Screen that shows a detail page in two layouts. onCreate blocks screenshots, shows the first
 * layout and passes a PendingRequest with argument 19 to runIntegrityChecks. The static setupViews
 * takes the activity, swaps in the second layout and wires its touch and copy listeners. onResume
 * passes an InternalTaskRunner each time the activity comes forward.
 */
package otl.snkl.SnorkelOTP;

import listener.ClickHandler;

import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Button;

import androidx.constraintlayout.widget.ConstraintLayout;

import base.BaseActivity;

import app.motp.client.DetailTask;
import app.motp.client.InternalTaskRunner;

import request.PendingRequest;

import otl.xorkee.xorkeeInternal;

public class DetailActivity extends BaseActivity {

    /**
     * Self-reference assigned in onCreate; null until then.
     */
    public DetailActivity currentActivity = null;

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
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentActivity = this;
        try {
            // FLAG_SECURE keeps the window out of screenshots; any failure here is ignored so the
            // layout still loads.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        } catch (Exception ignore) {
        }
        setContentView(R.layout.notify_page_detail_0);
        xorkeeInternal helper = new xorkeeInternal(this);
        helper.runIntegrityChecks(new PendingRequest(this, helper, 19, false));
    }

    @Override
    public final void onResume() {
        super.onResume();
        xorkeeInternal helper = new xorkeeInternal(this);
        helper.runIntegrityChecks(new InternalTaskRunner(helper, 0));
    }

    public static void setupViews(DetailActivity a) {
        try {
            a.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        } catch (Exception ignore) {
        }
        // findViewById below searches the current content view, so this layout has to be set
        // before the two listeners are attached.
        a.setContentView(R.layout.notify_page_detail_1);

        ((ConstraintLayout) a.findViewById(R.id.dialog_main_layout)).setOnTouchListener(new DetailTask(a, a, 1));

        ((Button) a.findViewById(R.id.btnCopy)).setOnClickListener(new ClickHandler(6, a));
    }
}
