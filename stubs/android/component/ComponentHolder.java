// Stand-in for androidx FragmentController: holds the fragment host of a BaseActivity.
package component;

import androidx.fragment.app.FragmentHostCallback;

public final class ComponentHolder {
    public final FragmentHostCallback host;

    public ComponentHolder(FragmentHostCallback host) {
        this.host = host;
    }
}
