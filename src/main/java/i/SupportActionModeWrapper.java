/*
 * Adapts a SupportActionMode to the framework ActionMode API. Plain calls pass straight through,
 * while the menu and the inflater are built from the stored context on demand.
 */
package i;

import android.content.Context;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import j.MenuWrapperICS;

/**
 * Framework ActionMode over a support one (field mode); every call goes to mode.
 */
public final class SupportActionModeWrapper extends ActionMode {
    public final Context context;
    public final SupportActionMode mode;

    public SupportActionModeWrapper(Context context, SupportActionMode mode) {
        this.context = context;
        this.mode = mode;
    }

    @Override public void setTitle(CharSequence title) { mode.setTitle(title); }
    @Override public void setTitle(int resId) { mode.setTitle(resId); }
    @Override public void setSubtitle(CharSequence subtitle) { mode.setSubtitle(subtitle); }
    @Override public void setSubtitle(int resId) { mode.setSubtitle(resId); }
    @Override public void setCustomView(View view) { mode.setCustomView(view); }
    @Override public void invalidate() { mode.invalidate(); }
    @Override public void finish() { mode.finish(); }
    /**
     * A new MenuWrapperICS is created on every call, so two calls return different wrappers over
     * the same support menu.
     */
    @Override public Menu getMenu() { return new MenuWrapperICS(context, mode.getMenu()); }
    @Override public CharSequence getTitle() { return mode.getTitle(); }
    @Override public CharSequence getSubtitle() { return mode.getSubtitle(); }
    @Override public View getCustomView() { return mode.getCustomView(); }
    /**
     * The inflater comes from context alone, not from mode, and is also newly made on each call.
     */
    @Override public MenuInflater getMenuInflater() { return new MenuInflater(context); }
}
