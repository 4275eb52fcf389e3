package i;

import android.content.Context;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import j.B_2;

/**
 * Framework ActionMode over a support one (field b); every call goes to b.
 */
public final class e_2 extends ActionMode {
    public final Context a;
    public final a_2 b;

    public e_2(Context context, a_2 mode) {
        this.a = context;
        this.b = mode;
    }

    @Override public void setTitle(CharSequence title) { b.setTitle(title); }
    @Override public void setTitle(int resId) { b.setTitle(resId); }
    @Override public void setSubtitle(CharSequence subtitle) { b.setSubtitle(subtitle); }
    @Override public void setSubtitle(int resId) { b.setSubtitle(resId); }
    @Override public void setCustomView(View view) { b.setCustomView(view); }
    @Override public void invalidate() { b.invalidate(); }
    @Override public void finish() { b.finish(); }
    @Override public Menu getMenu() { return new B_2(a, b.getMenu()); }
    @Override public CharSequence getTitle() { return b.getTitle(); }
    @Override public CharSequence getSubtitle() { return b.getSubtitle(); }
    @Override public View getCustomView() { return b.getCustomView(); }
    @Override public MenuInflater getMenuInflater() { return new MenuInflater(a); }
}
