/*
 * Stateless helpers used across the one-time-password flow. The profile checks read the flow
 * controller's store through the activity. encrypt and decrypt share cipher and frame their data
 * as IV followed by cipher text, so decrypt must receive exactly the bytes encrypt produced.
 * generateOcra builds its message, calls hmac and turns any failure into null. The message and
 * version helpers only report to the user or to the log.
 */
package app.motp.client;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import hashing.HashUtil;
import otl.snkl.SnorkelOTP.SnorkelOTP;

/**
 * Static helpers of the OTP flow: profile state, toasts, the password-keyed cipher of
 * profileinfo.json and the RFC 6287 OCRA computation. None of them throws a checked exception.
 */
public final class AppStateChecker {

    /**
     * A profile is stored: the flow controller has loaded a store that holds at least one profile.
     * The file alone is not enough, because deleting the last profile leaves an empty list.
     */
    public static boolean isReady(SnorkelOTP activity) {
        RegistrationManager manager = activity.flowController;
        // Each link is tested for null in order, so a missing controller, store or config gives
        // false rather than throwing; a profileCount of 0 is the empty-list case.
        return manager != null && manager.otpStore != null && manager.otpStore.config != null && manager.otpStore.profileCount > 0;
    }

    public static boolean hasProfiles(SnorkelOTP activity) {
        // Adds no condition of its own, so any change to isReady changes this and isActive too.
        return isReady(activity);
    }

    public static boolean isActive(SnorkelOTP activity) {
        return isReady(activity);
    }

    /**
     * Shows msg as a long toast. Some callers run on a background thread, so an Activity gets the
     * toast posted to its UI thread.
     */
    public static void showMessage(final Context context, final String msg) {
        // runOnUiThread runs the lambda at once when already on the UI thread and otherwise posts
        // it there.
        Runnable show = () -> Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(show);
        } else {
            // A context that is not an Activity gets the toast on the calling thread, so such
            // callers must already be on a thread that can show toasts.
            show.run();
        }
    }

    /**
     * Returns null when the algorithm is unknown or the key is unusable.
     */
    public static byte[] hmac(String alg, byte[] key, byte[] data) {
        try {
            // alg names both the Mac algorithm and the key algorithm, e.g. HmacSHA256.
            Mac mac = Mac.getInstance(alg);
            mac.init(new SecretKeySpec(key, alg));
            return mac.doFinal(data);
        } catch (Exception e) {
            // NoSuchAlgorithmException, InvalidKeyException and any runtime error all end here, so
            // callers must handle a null result.
            return null;
        }
    }

    /**
     * AES/CBC/PKCS5Padding under SHA-256(password). The output is a fresh random 16-byte IV
     * followed by the cipher text.
     */
    public static byte[] encrypt(SnorkelOTP context, byte[] password, byte[] plain) {
        byte[] iv = new byte[16];
        // A new IV per call makes two encryptions of the same plain text differ; the IV is not
        // secret and travels in front of the body.
        new SecureRandom().nextBytes(iv);
        byte[] body = cipher(Cipher.ENCRYPT_MODE, password, iv, plain, 0);
        // Layout is bytes 0 to 15 for the IV and the cipher text after them; for a 20-byte plain
        // text PKCS5 padding gives a 32-byte body and 48 bytes in all.
        return ByteBuffer.allocate(16 + body.length).put(iv).put(body).array();
    }

    /**
     * Inverse of encrypt. A wrong password almost always fails the padding check and throws
     * IllegalStateException; otherwise it yields garbage that the callers' hash checks reject.
     */
    public static byte[] decrypt(SnorkelOTP context, byte[] password, byte[] data) {
        // The first 16 bytes are the IV and decryption starts at offset 16; data shorter than 16
        // bytes fails inside cipher and also surfaces as IllegalStateException.
        return cipher(Cipher.DECRYPT_MODE, password, Arrays.copyOf(data, 16), data, 16);
    }

    public static byte[] cipher(int mode, byte[] password, byte[] iv, byte[] data, int offset) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(HashUtil.digest(password), "AES"), new IvParameterSpec(iv));
            // Only the bytes from offset to the end are processed, which lets decrypt skip the
            // leading IV without copying the body.
            return cipher.doFinal(data, offset, data.length - offset);
        } catch (Exception e) {
            // Every crypto failure becomes one unchecked type that callers either catch or let
            // propagate.
            throw new IllegalStateException(e);
        }
    }

    /**
     * RFC 6287 OCRA for a suite whose only data input is T, e.g. "OCRA-1:HOTP-SHA256-6:T30S": the
     * message is the suite's UTF-8 bytes, a 0x00 separator and T (hex) as 8 bytes big-endian. The
     * HMAC is dynamically truncated to 31 bits and reduced mod 10^digits, zero-padded. Returns null
     * for a malformed suite or time.
     */
    public static String generateOcra(String suite, byte[] key, String unused, String timeHex) {
        try {
            // For "OCRA-1:HOTP-SHA256-6:T30S" the middle field splits into HOTP, SHA256 and 6; a
            // suite with fewer fields throws and the method returns null.
            String[] crypto = suite.split(":")[1].split("-");
            int digits = Integer.parseInt(crypto[2]);
            byte[] suiteBytes = suite.getBytes(StandardCharsets.UTF_8);
            // parseUnsignedLong accepts up to 16 hex digits, so a T above Long.MAX_VALUE still
            // fills the 8 bytes; text that is not hex throws and gives null.
            byte[] msg = ByteBuffer.allocate(suiteBytes.length + 9).put(suiteBytes).put((byte) 0)
                    .putLong(Long.parseUnsignedLong(timeHex, 16)).array();
            // SHA256 becomes HmacSHA256. An unknown name makes hmac return null, the use of h
            // below then throws, and the catch turns that into null.
            byte[] h = hmac("Hmac" + crypto[1], key, msg);
            // The low nibble of the last byte picks an offset from 0 to 15, so any hash of at
            // least 19 bytes has the four bytes read below.
            int o = h[h.length - 1] & 0x0f;
            // Masking the first byte with 0x7f drops the sign bit, so bin lies in 0 to 2^31-1;
            // e.g. the bytes 0x9a 0x12 0x34 0x56 give 0x1a123456 = 437400662.
            long bin = ((h[o] & 0x7fL) << 24) | ((h[o + 1] & 0xffL) << 16) | ((h[o + 2] & 0xffL) << 8) | (h[o + 3] & 0xffL);
            // For 6 digits the modulus is 1000000 and the format is %06d, so 437400662 gives
            // 400662 and 4321 would give 004321.
            return String.format(Locale.US, "%0" + digits + "d", bin % (long) Math.pow(10, digits));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Runs on the registration task's background thread, so it touches no UI: the task's result
     * makes the dialog. It only records the installed version that the server refused.
     */
    public static void handleUpdateRequired(SnorkelOTP activity) {
        // The value stays "unknown" when the package lookup throws; the log line is written either
        // way.
        String installed = "unknown";
        try {
            installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        Log.w("SnorkelOTP", "Server requires a newer application than version " + installed);
    }

    /**
     * True only when the Play Store ("com.android.vending") is not installed: Play Integrity cannot
     * answer then, so the caller runs its local checks at once.
     */
    public static boolean shouldSkipIntegrity(Activity activity) {
        try {
            // Only whether the lookup succeeds matters; flags 0 asks for no extra package details.
            activity.getPackageManager().getPackageInfo("com.android.vending", 0);
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            // Any other exception from the lookup is not caught here and reaches the caller.
            return true;
        }
    }
}
