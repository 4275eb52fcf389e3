// Stand-in for Google Play services GoogleApiAvailability: answers from this device's package manager.
package services;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class ServicesAvailability {
    /** The client library version play-services-basement declares (android:versionCode). */
    public static final int versionCode = 12451000;

    /**
     * 0 when Play services is installed, enabled and at least minVersion; otherwise 1 (missing),
     * 2 (update required) or 3 (disabled), as ConnectionResult numbers them.
     */
    public int checkAvailability(Context context, int minVersion) {
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
        } catch (PackageManager.NameNotFoundException e) {
            return 1;
        }
        if (info.versionCode < minVersion) {
            return 2;
        }
        if (info.applicationInfo != null && !info.applicationInfo.enabled) {
            return 3;
        }
        return 0;
    }
}
