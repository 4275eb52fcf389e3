/*
 * A dialog for SnorkelOTP with an OK button, a cancel button and a message text view. It cannot be
 * cancelled by back or an outside touch, has no title and is shown under FLAG_SECURE. Both buttons
 * send clicks to this object's onClick, whose body is empty, so neither button dismisses the
 * dialog by itself.
 */
package app.motp.client;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import otl.snkl.SnorkelOTP.SnorkelOTP;

public final class MessageDialog extends Dialog implements View.OnClickListener {
    public Button cancelButton = null;
    public Button okButton = null;
    public TextView messageView = null;

    public MessageDialog(SnorkelOTP context) {
        super(context);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        try {
            setCanceledOnTouchOutside(false);
            setCancelable(false);

            // The title feature must be removed before any content view is set, which is why this
            // comes before setContentView.
            super.requestWindowFeature(Window.FEATURE_NO_TITLE);

            super.onCreate(savedInstanceState);
            try {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            } catch (Exception e) {
            }
            setContentView(2131558435);
            okButton = findViewById(2131362357);
            cancelButton = findViewById(2131362145);
            messageView = findViewById(2131362050);
            okButton.setOnClickListener(this);
            cancelButton.setOnClickListener(this);
        } catch (Exception e) {
            System.out.print(e.getMessage());
        }
    }

    @Override
    public final void onClick(View v) {


    }
}
