/*
 * Pairs an inflated color state list with its own snapshot of the configuration it was resolved
 * under. Both fields are final, so an entry never changes after it is built.
 */
package app.compat.resources;

import android.content.res.ColorStateList;
import android.content.res.Configuration;

public final class ColorStateListEntry {
    public final ColorStateList colorStateList;
    public final Configuration config;

    /**
     * The configuration is copied: the framework updates a Resources' configuration in place, so
     * a kept reference would always equal the current one.
     */
    public ColorStateListEntry(ColorStateList colorStateList, Configuration config) {
        this.colorStateList = colorStateList;
        this.config = new Configuration(config);
    }
}
