/*
 * Exercises AppStateChecker's password-based encryption and its OCRA code generator directly,
 * without an activity. Encryption is checked for randomised output, for a round trip, and for a
 * wrong password never giving back the plain text. OCRA is checked against precomputed codes for
 * the SHA-1, SHA-256 and SHA-512 suites, for a suite that lacks its digit count, and under a
 * non-Latin default locale.
 */
package app.motp.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStateCheckerTest {

    @Test
    public void encryptRoundTripsAndWrongPasswordNeverYieldsThePlainText() {
        byte[] plain = "{\"seed\":\"0123456789abcdef\"}".getBytes(StandardCharsets.UTF_8);
        byte[] sealed = AppStateChecker.encrypt(null, "right".getBytes(StandardCharsets.UTF_8), plain);
        // A fresh IV each time: the same input never encrypts the same way twice.
        assertFalse(Arrays.equals(sealed, AppStateChecker.encrypt(null, "right".getBytes(StandardCharsets.UTF_8), plain)));
        assertArrayEquals(plain, AppStateChecker.decrypt(null, "right".getBytes(StandardCharsets.UTF_8), sealed));
        try {
            // A wrong password may either throw IllegalStateException or return other bytes; the
            // test accepts both but never the original plain text.
            assertFalse(Arrays.equals(plain, AppStateChecker.decrypt(null, "wrong".getBytes(StandardCharsets.UTF_8), sealed)));
        } catch (IllegalStateException expected) {
            // the usual outcome: the padding check fails
        }
    }

    // RFC 6287 seeds (appendix C). The RFC's published values all add a challenge to T, so the
    // expected codes for these T-only suites were computed outside Java (Python hmac) by the
    // RFC's algorithm: suite || 0x00 || T (8 bytes), dynamic truncation, mod 10^digits.
    @Test
    public void ocraMatchesRfc6287ForEachHashAndPadsWithZeros() {
        byte[] seed20 = "12345678901234567890".getBytes(StandardCharsets.US_ASCII);
        byte[] seed32 = "12345678901234567890123456789012".getBytes(StandardCharsets.US_ASCII);
        byte[] seed64 = "1234567890123456789012345678901234567890123456789012345678901234".getBytes(StandardCharsets.US_ASCII);
        // Each seed length matches its hash: 20 bytes for SHA-1, 32 for SHA-256 and 64 for
        // SHA-512. T is given as a hex string of the time step.
        assertEquals("916508", AppStateChecker.generateOcra("OCRA-1:HOTP-SHA1-6:T30S", seed20, null, "132d0b6"));
        assertEquals("19693791", AppStateChecker.generateOcra("OCRA-1:HOTP-SHA256-8:T1M", seed32, null, "132d0b6"));
        assertEquals("58082950", AppStateChecker.generateOcra("OCRA-1:HOTP-SHA512-8:T1M", seed64, null, "132d0b6"));
        // Changing only the last hex digit of T gives an unrelated code with a leading zero, which
        // must be kept so the result has exactly six digits.
        assertEquals("043175", AppStateChecker.generateOcra("OCRA-1:HOTP-SHA256-6:T30S", seed32, null, "132d0bb"));
        // A suite with no digit count after the hash name yields null rather than a code.
        assertNull(AppStateChecker.generateOcra("OCRA-1:HOTP-SHA256:T30S", seed32, null, "1"));
        // The code is the server's ASCII digits whatever the device's locale.
        Locale before = Locale.getDefault();
        // Under ar-EG a locale-sensitive format prints Arabic-Indic digits, so this equality holds
        // only if the code is formatted independently of the default locale.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        try {
            assertEquals("043175", AppStateChecker.generateOcra("OCRA-1:HOTP-SHA256-6:T30S", seed32, null, "132d0bb"));
        } finally {
            Locale.setDefault(before);
        }
    }
}
