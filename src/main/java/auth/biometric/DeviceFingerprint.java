/*
 * At class load, builds a string from Build.FINGERPRINT and Build.SERIAL, appending each only when
 * it is non-null, and checks that the string encodes as UTF-8. The seed field is assigned 0.
 */
package auth.biometric;

import android.os.Build;

import java.io.UnsupportedEncodingException;

public abstract class DeviceFingerprint {
    public static final int seed;

    static {
        final StringBuilder sb = new StringBuilder();
        final String fingerprint = Build.FINGERPRINT;
        if (fingerprint != null) {
            sb.append(fingerprint);
        }
        String s;
        try {
            // SERIAL is read by reflection. Any failure, such as a missing field or denied access,
            // leaves s null, so it is skipped.
            s = (String)Build.class.getField("SERIAL").get(null);
        }
        catch (Exception ex) {
            s = null;
        }
        if (s != null) {
            sb.append(s);
        }
        try {
            sb.toString().getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException ex2) {
            // The unchecked exception thrown here, inside a static initializer, fails loading of
            // the class.
            throw new RuntimeException("UTF-8 encoding not supported");
        }
        seed = 0;
    }
}
