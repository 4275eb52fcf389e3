// Stand-in for androidx FragmentActivity's host callbacks: holds the activity's fragment manager.
package androidx.fragment.app;

public final class FragmentHostCallback {
    public final FragmentManager fragmentManager = new FragmentManager();
}
