package i;

import android.view.View;

import j.m_2;

/**
 * Support action mode, shown to framework callbacks through an i.e_2 wrapper.
 */
public abstract class a_2 {
    public abstract void setTitle(CharSequence title);
    public abstract void setTitle(int resId);
    public abstract void setSubtitle(CharSequence subtitle);
    public abstract void setSubtitle(int resId);
    public abstract void setCustomView(View view);
    public abstract void invalidate();
    public abstract void finish();
    public abstract m_2 getMenu();
    public abstract CharSequence getTitle();
    public abstract CharSequence getSubtitle();
    public abstract View getCustomView();
}
