package D;

import android.view.MenuItem;

/**
 * Support menu item.
 */
public interface SupportMenuItem extends MenuItem {
}
