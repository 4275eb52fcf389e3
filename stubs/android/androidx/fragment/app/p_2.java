// Stand-in for androidx FragmentActivity's host callbacks: holds the activity's fragment manager.
package androidx.fragment.app;

public final class p_2 {
    public final FragmentManager s = new FragmentManager();
}
