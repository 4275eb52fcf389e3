package j;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import D.a_2;

/**
 * Framework MenuItem over a support item (field b): every call goes to b; setters return this.
 */
public final class t_2 implements MenuItem {
    public final Context a;
    public final a_2 b;

    public t_2(Context context, a_2 item) {
        this.a = context;
        this.b = item;
    }

    @Override public int getItemId() { return b.getItemId(); }
    @Override public int getGroupId() { return b.getGroupId(); }
    @Override public int getOrder() { return b.getOrder(); }
    @Override public MenuItem setTitle(CharSequence title) { b.setTitle(title); return this; }
    @Override public MenuItem setTitle(int title) { b.setTitle(title); return this; }
    @Override public CharSequence getTitle() { return b.getTitle(); }
    @Override public MenuItem setTitleCondensed(CharSequence title) { b.setTitleCondensed(title); return this; }
    @Override public CharSequence getTitleCondensed() { return b.getTitleCondensed(); }
    @Override public MenuItem setIcon(Drawable icon) { b.setIcon(icon); return this; }
    @Override public MenuItem setIcon(int iconRes) { b.setIcon(iconRes); return this; }
    @Override public Drawable getIcon() { return b.getIcon(); }
    @Override public MenuItem setIntent(Intent intent) { b.setIntent(intent); return this; }
    @Override public Intent getIntent() { return b.getIntent(); }
    @Override public MenuItem setShortcut(char numeric, char alpha) { b.setShortcut(numeric, alpha); return this; }
    @Override public MenuItem setNumericShortcut(char numeric) { b.setNumericShortcut(numeric); return this; }
    @Override public char getNumericShortcut() { return b.getNumericShortcut(); }
    @Override public MenuItem setAlphabeticShortcut(char alpha) { b.setAlphabeticShortcut(alpha); return this; }
    @Override public char getAlphabeticShortcut() { return b.getAlphabeticShortcut(); }
    @Override public MenuItem setCheckable(boolean checkable) { b.setCheckable(checkable); return this; }
    @Override public boolean isCheckable() { return b.isCheckable(); }
    @Override public MenuItem setChecked(boolean checked) { b.setChecked(checked); return this; }
    @Override public boolean isChecked() { return b.isChecked(); }
    @Override public MenuItem setVisible(boolean visible) { b.setVisible(visible); return this; }
    @Override public boolean isVisible() { return b.isVisible(); }
    @Override public MenuItem setEnabled(boolean enabled) { b.setEnabled(enabled); return this; }
    @Override public boolean isEnabled() { return b.isEnabled(); }
    @Override public boolean hasSubMenu() { return b.hasSubMenu(); }
    @Override public SubMenu getSubMenu() { return b.getSubMenu(); }
    @Override public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener listener) { b.setOnMenuItemClickListener(listener); return this; }
    @Override public ContextMenu.ContextMenuInfo getMenuInfo() { return b.getMenuInfo(); }
    @Override public void setShowAsAction(int actionEnum) { b.setShowAsAction(actionEnum); }
    @Override public MenuItem setShowAsActionFlags(int actionEnum) { b.setShowAsActionFlags(actionEnum); return this; }
    @Override public MenuItem setActionView(View view) { b.setActionView(view); return this; }
    @Override public MenuItem setActionView(int resId) { b.setActionView(resId); return this; }
    @Override public View getActionView() { return b.getActionView(); }
    @Override public MenuItem setActionProvider(ActionProvider provider) { b.setActionProvider(provider); return this; }
    @Override public ActionProvider getActionProvider() { return b.getActionProvider(); }
    @Override public boolean expandActionView() { return b.expandActionView(); }
    @Override public boolean collapseActionView() { return b.collapseActionView(); }
    @Override public boolean isActionViewExpanded() { return b.isActionViewExpanded(); }
    @Override public MenuItem setOnActionExpandListener(OnActionExpandListener listener) { b.setOnActionExpandListener(listener); return this; }
}
