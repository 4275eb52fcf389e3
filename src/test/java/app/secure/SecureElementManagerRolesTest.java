/*
 * Tests three separate roles of SecureElementManager by setting its fields by hand. appContext
 * serves as a dependency graph, a Map or a Context; keyStore is an action-mode callback; fpMgr and
 * bioMgr hold wrappers. Dependency traversal must order nodes dependencies-first and reject
 * cycles. Action-mode and menu wrappers must be reused per object while menu items are wrapped
 * anew, and the JSON text must be computed once.
 */
package app.secure;

import static org.junit.Assert.*;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import i.SupportActionMode;
import i.SupportActionModeWrapper;
import j.SupportMenu;
import androidx.collection.SimpleArrayMap;

@RunWith(RobolectricTestRunner.class)
public class SecureElementManagerRolesTest {
    /**
     * A minimal action mode whose only non-trivial answer is the title "t", which lets the test
     * check that the wrapper forwards getTitle.
     */
    static class Mode extends SupportActionMode {
        public void setTitle(CharSequence t) { }
        public void setTitle(int r) { }
        public void setSubtitle(CharSequence t) { }
        public void setSubtitle(int r) { }
        public void setCustomView(View v) { }
        public void invalidate() { }
        public void finish() { }
        public SupportMenu getMenu() { return null; }
        public CharSequence getTitle() { return "t"; }
        public CharSequence getSubtitle() { return null; }
        public View getCustomView() { return null; }
    }

    /** Proxy answering ints with value and equals/hashCode by identity. */
    private static <T> T proxy(Class<T> type, int value) {
        // Every call other than equals and hashCode returns value, so getItemId or size give the
        // chosen number; identity-based equals and hashCode make each proxy a distinct map key.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, (p, m, args) ->
                m.getName().equals("equals") ? p == args[0] : m.getName().equals("hashCode") ? System.identityHashCode(p) : value));
    }

    @Test
    public void visitsDependenciesFirstAndRejectsCycles() {
        SecureElementManager sem = new SecureElementManager();
        SimpleArrayMap graph = new SimpleArrayMap();
        // a depends on b and b depends on c; c has no entry and is a leaf, so dependencies-first
        // order gives c, b, a.
        graph.put("a", new ArrayList<>(Arrays.asList("b")));
        graph.put("b", new ArrayList<>(Arrays.asList("c")));
        sem.appContext = graph;
        ArrayList out = new ArrayList();
        sem.visitDependency("a", out, new HashSet());
        assertEquals(Arrays.asList("c", "b", "a"), out);
        // An edge from c back to a closes a cycle, and the traversal must throw with this message
        // instead of recursing.
        graph.put("c", new ArrayList<>(Arrays.asList("a")));
        RuntimeException e = assertThrows(RuntimeException.class, () -> sem.visitDependency("a", new ArrayList(), new HashSet()));
        assertEquals("This graph contains cyclic dependencies", e.getMessage());
    }

    @Test
    public void wrapsEachModeAndMenuOnce() {
        List<Object> seen = new ArrayList<>();
        SecureElementManager sem = new SecureElementManager();
        sem.appContext = RuntimeEnvironment.getApplication();
        // fpMgr starts with one null element, so a size of 2 later means exactly one wrapper was
        // added for the mode.
        sem.fpMgr = new ArrayList<>(Arrays.asList((Object) null));
        sem.bioMgr = new SimpleArrayMap();
        sem.keyStore = new ActionMode.Callback() {
            // seen.add always returns true, so both callbacks return true and record their
            // arguments in order: a click adds mode then item, a create adds mode then menu.
            public boolean onCreateActionMode(ActionMode mode, Menu menu) { return seen.add(mode) && seen.add(menu); }
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return seen.add(mode) && seen.add(item); }
            public void onDestroyActionMode(ActionMode mode) { }
        };
        Mode mode = new Mode();
        D.SupportMenuItem item = proxy(D.SupportMenuItem.class, 42);
        SupportMenu menu = proxy(SupportMenu.class, 3);
        // Two clicks and then two creates fill seen at indexes 0 to 7 with mode, item, mode, item,
        // mode, menu, mode, menu.
        assertTrue(sem.handleActionItemClicked(mode, item));
        assertTrue(sem.handleActionItemClicked(mode, item));
        assertTrue(sem.createActionMode(mode, menu));
        assertTrue(sem.createActionMode(mode, menu));
        SupportActionModeWrapper entry = (SupportActionModeWrapper) seen.get(0);
        assertSame(mode, entry.mode);
        assertEquals("t", entry.getTitle());
        assertEquals(2, ((ArrayList) sem.fpMgr).size());
        MenuItem wrapped = (MenuItem) seen.get(1);
        assertNotSame(item, wrapped);
        assertEquals(42, wrapped.getItemId());
        // Items are wrapped afresh on each click, so index 3 differs from index 1, while the mode
        // wrapper at 6 is the one at 0 and the menu wrappers at 5 and 7 are one object.
        assertNotSame(wrapped, seen.get(3));
        assertSame(entry, seen.get(6));
        assertSame(seen.get(5), seen.get(7));
        assertEquals(3, ((Menu) seen.get(5)).size());
        // bioMgr holds one cached menu wrapper, and a different Mode gets an entry of its own.
        assertEquals(1, ((SimpleArrayMap) sem.bioMgr).size());
        assertNotSame(entry, sem.getOrCreateEntry(new Mode()));
    }

    @Test
    public void serialisesMapOnceAndLooksUpStrings() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("a", "x\"y");
        map.put("n", 1);
        map.put("b", true);
        SecureElementManager sem = new SecureElementManager();
        sem.appContext = map;
        // The LinkedHashMap's insertion order fixes the key order, and the inner quote is escaped.
        assertEquals("{\"a\":\"x\\\"y\",\"n\":1,\"b\":true}", sem.toJSON());
        map.put("z", 2);
        // Adding z after the first call leaves the output unchanged, so the JSON text is computed
        // once and then reused.
        assertEquals("{\"a\":\"x\\\"y\",\"n\":1,\"b\":true}", sem.toJSON());
        assertEquals("x\"y", sem.getString("a"));
        assertNull(sem.getString("zz"));
    }
}
