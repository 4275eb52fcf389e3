// Stand-in for androidx FragmentController: holds the fragment host of a BaseActivity.
package component;

import androidx.fragment.app.p_2;

public final class ComponentHolder {
    public final p_2 host;

    public ComponentHolder(p_2 host) {
        this.host = host;
    }
}
