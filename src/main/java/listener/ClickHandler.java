/*
 * Handles clicks for DetailActivity and chooses its action by the mode given at construction; only
 * mode 6 does anything, copying the shown detail text to the clipboard.
 */
package listener;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import otl.snkl.SnorkelOTP.DetailActivity;
import otl.snkl.SnorkelOTP.R;

public final class ClickHandler implements View.OnClickListener {

    public final int mode;
    public final DetailActivity activity;

    public ClickHandler(int mode, DetailActivity activity) {
        this.mode = mode;
        this.activity = activity;
    }

    /**
     * Mode 6 (btnCopy on notify_page_detail_1): puts the detail text on the clipboard and says so.
     */
    @Override
    public void onClick(View v) {
        if (mode == 6) {
            // Reads the text at click time, so it copies whatever txtDetail shows at that moment;
            // the view must exist and be a TextView.
            CharSequence text = ((TextView) activity.findViewById(R.id.txtDetail)).getText();
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            // The clip is plain text labelled "detail" and replaces whatever the clipboard held.
            clipboard.setPrimaryClip(ClipData.newPlainText("detail", text));
            Toast.makeText(activity, "Copied to clipboard", Toast.LENGTH_SHORT).show();
        }
    }
}
