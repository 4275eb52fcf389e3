/*
 * Declares the title, subtitle, custom view, menu and lifecycle operations that a concrete action
 * mode supplies; SupportActionModeWrapper maps each framework ActionMode call onto one of these.
 */
package i;

import android.view.View;

import j.SupportMenu;

/**
 * Support action mode, shown to framework callbacks through a SupportActionModeWrapper.
 */
public abstract class SupportActionMode {
    public abstract void setTitle(CharSequence title);
    public abstract void setTitle(int resId);
    public abstract void setSubtitle(CharSequence subtitle);
    public abstract void setSubtitle(int resId);
    public abstract void setCustomView(View view);
    public abstract void invalidate();
    public abstract void finish();
    public abstract SupportMenu getMenu();
    public abstract CharSequence getTitle();
    public abstract CharSequence getSubtitle();
    public abstract View getCustomView();
}
