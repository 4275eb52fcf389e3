package j;

import android.view.Menu;

/**
 * Support menu.
 */
public interface m_2 extends Menu {
}
