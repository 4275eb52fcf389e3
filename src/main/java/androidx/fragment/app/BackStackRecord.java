// Stand-in for androidx BackStackRecord: a transaction of fragment adds applied on commit.
package androidx.fragment.app;

import java.util.ArrayList;
import java.util.List;

public final class BackStackRecord {
    /** androidx's op code for an add; the only op this stand-in applies. */
    public static final int OP_ADD = 1;
    private final FragmentManager manager;
    private final List<Object[]> adds = new ArrayList<>();
    private boolean committed;

    public BackStackRecord(FragmentManager manager) {
        this.manager = manager;
    }

    /**
     * Records an add of a headless fragment under tag; other ops are refused.
     */
    public void doAddOp(int containerViewId, Object fragment, String tag, int opcmd) {
        if (opcmd != OP_ADD) {
            throw new IllegalArgumentException("Unsupported fragment op " + opcmd);
        }
        adds.add(new Object[]{fragment, tag});
    }

    /**
     * Applies the recorded adds; a transaction commits once. Returns -1: not on the back stack.
     */
    public int commitInternal(boolean allowStateLoss) {
        if (committed) {
            throw new IllegalStateException("commit already called");
        }
        committed = true;
        for (Object[] op : adds) {
            manager.add(op[0], (String) op[1]);
        }
        return -1;
    }
}
