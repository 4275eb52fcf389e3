/*
 * Tests the xorkeeInternal gate. With no Play services every activity is refused, and the adb and
 * integrity-failure paths show their messages and finish the activity. getBootloaderLockState
 * reads the device-locked flag from a certificate's key attestation extension, which this class
 * builds with Bouncy Castle.
 */
package otl.xorkee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import callbacks.ResultListener;
import integrity.NonceApi;
import integrity.NonceRequest;
import otl.snkl.SnorkelOTP.DetailActivity;
import otl.snkl.SnorkelOTP.SnorkelOTP;
import otl.snkl.SnorkelOTP.SplashActivity;
import request.PendingRequest;
import tasks.DefaultExecutors;
import tasks.NonceTask;
import tasks.OnStopListener;

@RunWith(RobolectricTestRunner.class)
public class xorkeeInternalTest {

    private static void assertRefused(Activity a, String message) {
        // Idling the main looper first lets the posted toast and finish run before they are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void gateRefusesEveryActivityWithoutPlayServices() {
        // Robolectric offers no Play services, so setup alone makes every activity show t39 and
        // finish.
        for (Class<? extends Activity> c : new Class[]{SplashActivity.class, SnorkelOTP.class, DetailActivity.class}) {
            Activity a = Robolectric.buildActivity(c).setup().get();
            assertRefused(a, a.getString(R.string.t39));
        }
    }

    @Test
    public void usbDebuggingRefusesLikeTheOtherDeviceChecks() {
        // The code-16 runnable the gate posts when adb is enabled, started behind the gate.
        Activity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Setup already finished the activity through the Play services refusal, so the flag is
        // cleared to see what the runnable does.
        shadowOf(a).resetIsFinishing();
        new ui.UiRunnable(16, new xorkeeInternal(a)).run();
        assertRefused(a, a.getString(R.string.t38));
    }

    @Test
    public void failedIntegrityRequestFallsBackToLocalChecksThatRefuse() {
        Activity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(a).resetIsFinishing();
        // DexFile is native (ART only): keep the dex scan out by process name, so the signature check runs
        shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName()).applicationInfo.processName = "other";
        xorkeeInternal h = new xorkeeInternal(a);
        boolean[] passed = {false};
        // The task only sets passed, so the final assert shows that the refusal kept it from
        // running.
        PendingRequest r = new PendingRequest(h, (tasks.Task) () -> passed[0] = true, 22, false);
        NonceTask task = new NonceApi().request(new NonceRequest("nonce"));
        // Both listeners feed the same helper and request, and one is built with an extra byte 0;
        // flushListeners runs them.
        task.listeners.add(new OnStopListener(DefaultExecutors.mainThread, new ResultListener(h, a, r), (byte) 0));
        task.listeners.add(new OnStopListener(DefaultExecutors.mainThread, new ResultListener(h, a, r)));
        task.flushListeners();
        // The refusal text is t27 followed by the code -106 in parentheses.
        assertRefused(a, a.getString(R.string.t27) + " (-106)");
        assertFalse(passed[0]);
    }

    /** KeyDescription whose hardwareEnforced list holds a 200-byte entry, then rootOfTrust. */
    private static byte[] keyDescription(boolean locked) throws Exception {
        // rootOfTrust holds a 32-byte boot key, the locked flag and a boot state of 0.
        ASN1Encodable rootOfTrust = new DERSequence(new ASN1Encodable[]{new DEROctetString(new byte[32]),
                ASN1Boolean.getInstance(locked), new ASN1Enumerated(0)});
        // The 200-byte entry needs a two-byte long-form length, and it sits before tag 704.
        DERSequence hardware = new DERSequence(new ASN1Encodable[]{
                new DERTaggedObject(true, 709, new DEROctetString(new byte[200])),
                new DERTaggedObject(true, 704, rootOfTrust)});
        return new DERSequence(new ASN1Encodable[]{new ASN1Integer(4), new ASN1Enumerated(1), new ASN1Integer(41),
                new ASN1Enumerated(1), new DEROctetString(new byte[32]), new DEROctetString(new byte[0]),
                new DERSequence(), hardware}).getEncoded();
    }

    private static X509Certificate cert(byte[] extension) throws Exception {
        KeyPair kp = KeyPairGenerator.getInstance("EC").generateKeyPair();
        X500Name name = new X500Name("CN=leaf");
        long now = System.currentTimeMillis();
        // A self-signed EC certificate, valid from a minute ago to a day ahead, so it is current
        // when read.
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(now - 60000),
                new Date(now + 86400000), name, kp.getPublic());
        if (extension != null) {
            // This is the key attestation extension OID, marked non-critical; when extension is
            // null the certificate has no extension.
            b.addExtension(new ASN1ObjectIdentifier("1.3.6.1.4.1.11129.2.1.17"), false, extension);
        }
        return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(kp.getPrivate())));
    }

    @Test
    public void bootloaderStateIsReadFromRootOfTrust() throws Exception {
        // A locked rootOfTrust gives 0, an unlocked one gives 1, and a missing extension gives -1.
        assertEquals(0, xorkeeInternal.getBootloaderLockState(cert(keyDescription(true)), true));
        assertEquals(1, xorkeeInternal.getBootloaderLockState(cert(keyDescription(false)), true));
        assertEquals(-1, xorkeeInternal.getBootloaderLockState(cert(null), true));
    }

    @Test
    public void rootOfTrustLongerThanItsEntryIsNotTrusted() throws Exception {
        byte[] d = keyDescription(true);
        for (int i = 0; i + 4 < d.length; i++) {
            // BF 85 40 is the identifier of explicit context tag 704 in high-tag form: 5 × 128 +
            // 64 = 704.
            if ((d[i] & 0xFF) == 0xBF && (d[i + 1] & 0xFF) == 0x85 && d[i + 2] == 0x40) {
                // i+3 is the tagged entry's length and i+4 the inner SEQUENCE tag, so i+5 is
                // rootOfTrust's own length. Its 40 content bytes (34 + 3 + 3) fit the short form,
                // and raising it to 41 makes rootOfTrust claim one byte more than its 42-byte
                // entry holds, which must yield -1.
                d[i + 5]++;
            }
        }
        assertEquals(-1, xorkeeInternal.getBootloaderLockState(cert(d), true));
    }
}
