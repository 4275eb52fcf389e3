// Stand-in for androidx BackStackRecord: a transaction of fragment adds applied on commit.
package androidx.fragment.app;

import java.util.ArrayList;
import java.util.List;

public final class BackStackRecord {
    public final FragmentManager manager;
    public final List<Object[]> adds = new ArrayList<>();

    public BackStackRecord(FragmentManager manager) {
        this.manager = manager;
    }

    /**
     * Records an add of a headless fragment under tag.
     */
    public void doAddOp(int containerViewId, Object fragment, String tag, int opcmd) {
        adds.add(new Object[]{fragment, tag});
    }

    /**
     * Applies the recorded adds. Returns -1: not on the back stack.
     */
    public int commitInternal(boolean allowStateLoss) {
        for (Object[] op : adds) {
            manager.add(op[0], (String) op[1]);
        }
        return -1;
    }
}
