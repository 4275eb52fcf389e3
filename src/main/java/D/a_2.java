package D;

import android.view.MenuItem;

/**
 * Support menu item.
 */
public interface a_2 extends MenuItem {
}
