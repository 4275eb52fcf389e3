// Stand-in for androidx FragmentActivity: an Activity with a support fragment host.
package base;

import android.app.Activity;

import androidx.fragment.app.FragmentHostCallback;

import component.ComponentHolder;

public class BaseActivity extends Activity {
    public final ComponentHolder componentHolder = new ComponentHolder(new FragmentHostCallback());

    /**
     * Support fragments hear of the stop, as FragmentActivity dispatches it.
     */
    @Override
    protected void onStop() {
        super.onStop();
        componentHolder.host.fragmentManager.dispatchStop();
    }
}
