package j;

import android.view.Menu;

/**
 * Support menu.
 */
public interface SupportMenu extends Menu {
}
