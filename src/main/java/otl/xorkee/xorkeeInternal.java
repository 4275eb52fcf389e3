/*
 * Runs a chain of device and app integrity checks for a host Activity and ends that Activity with
 * a Toast when a check fails. runIntegrityChecks is the entry point: services availability, the
 * adb setting, emulator and root heuristics, a hardware key attestation round trip (challenge,
 * certificate chain, boot state), the native check(), a second su probe and a call-stack scan, in
 * that order. When all of these pass, it starts an asynchronous nonce request whose listeners
 * share one PendingRequest; the fallback path calls checkHookedClasses, which in turn calls
 * verifySigningCertificate. That last step sets the shared signatureVerified flag and calls
 * callback.onSuccess, and enforceSignatureVerified later reads the flag. Most failures go through
 * showErrorAndExit, which does not throw, so every caller returns right after calling it.
 */
package otl.xorkee;

import strongbox.StrongBoxHelper;

import attestation.AttestationHelper;

import integrity.NonceApi;
import integrity.NonceClient;
import integrity.NonceClientHolder;
import integrity.NonceRequest;

import helpers.KeyGenHelper;

import ui.UiRunnable;

import lifecycle.LifecycleFragment;
import lifecycle.LifecycleFragmentImpl;
import lifecycle.SupportLifecycleFragmentImpl;
import lifecycle.TaskListenerQueue;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.widget.Toast;

import androidx.biometric.MainThreadExecutor;
import androidx.fragment.app.BackStackRecord;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentHostCallback;

import dalvik.system.DexFile;

import base.BaseActivity;

import app.motp.client.AppStateChecker;

import der.DerUtil;

import asn1.DerNode;

import auth.AuthCallback;

import callbacks.ResultCallback;
import callbacks.ResultListener;

import component.ComponentHolder;

import request.PendingRequest;

import services.ServicesAvailability;
import services.ServicesAvailabilityHolder;

import tasks.DefaultExecutors;
import tasks.NonceTask;
import tasks.OnStopListener;
import tasks.TaskOnStopCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigInteger;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import solver.Resolver;

/**
 * Holds only the host Activity and the signature flag; the static probes take the Activity as a
 * parameter, and the instance methods use the field.
 */
public class xorkeeInternal {
    /**
     * Serves as the Context for resources, the package manager, settings and toasts, and
     * showErrorAndExit calls finish() on it, so it must be a live, attached Activity.
     */
    public final  Activity activity;
    /**
     * Set to true only inside verifySigningCertificate when a signer digest matches, and never
     * reset in this class; enforceSignatureVerified reads it.
     */
    public boolean signatureVerified=false;
    /***
     * Constructor
     * @param activity
     */
    public xorkeeInternal(Activity activity) {
        // Construction runs no checks; nothing is verified until runIntegrityChecks or one of the
        // check methods is called.
        this.activity = activity;
    }






    /**
     *
     * @param activity
     * @return true means rooted, false not rooted
     */
    public static boolean isRootedByFiles(Activity activity) {
        // Returns true at the first probe that hits, in this order: the build tags contain a
        // resource string, any of ten resource paths exists, a two-part command produces output,
        // or any of fourteen resource entries resolved against another resource exists. Build.TAGS
        // can be null, which is why it is null-checked before contains.
        String pn = android.os.Build.TAGS;
        if (pn != null && pn.contains(activity.getResources().getString(R.string.t86)))
            return true;
        String files[]={
                activity.getResources().getString(R.string.f104),
                activity.getResources().getString(R.string.f105),
                activity.getResources().getString(R.string.f106),
                activity.getResources().getString(R.string.f107),
                activity.getResources().getString(R.string.f108),
                activity.getResources().getString(R.string.f109),
                activity.getResources().getString(R.string.f110),
                activity.getResources().getString(R.string.f111),
                activity.getResources().getString(R.string.f112),
                activity.getResources().getString(R.string.f113),
        };
        // Checks existence only; the loop returns at the first path that exists and never opens
        // the file.
        for (String s: files ) {
            File f = new File(s);
            if (f.exists()) {
                return true;
            }
        }
        // Declared outside the try so that the catch can close the reader and the finally can
        // destroy the process on every path.
        Process exec = null;
        BufferedReader f = null;
        try {
            // Both arguments come from resources. If the command cannot be started, the Throwable
            // is caught and the method falls through to the directory probe instead of reporting a
            // hit.
            exec = Runtime.getRuntime().exec(new String[]{activity.getResources().getString(R.string.f114), activity.getResources().getString(R.string.f115)});
            f = new BufferedReader(new InputStreamReader(exec.getInputStream(), StandardCharsets.UTF_8));
            // Any non-null first line counts as a hit; the content of that line is not examined.
            if(f.readLine() != null) {
                System.out.print(f.readLine());
                f.close();
                return true;
            }
            f.close();

        } catch (Throwable e) {
            if (f != null) try {
                f.close();
            } catch (Exception e1) {
                System.out.print(e1.getMessage());
            }
        } finally {
            // The finally also runs on the return inside the try, so the child process is
            // destroyed before true reaches the caller.
            if (exec != null) exec.destroy();
        }
        // This value is the second argument that Resolver.resolve receives for every entry below;
        // the same resource is compared against network interface names in isEmulator.
        String path = activity.getResources().getString(R.string.t2);
        String[] directories = {
                activity.getResources().getString(R.string.f116),
                activity.getResources().getString(R.string.f117),
                activity.getResources().getString(R.string.f118),
                activity.getResources().getString(R.string.f119),
                activity.getResources().getString(R.string.f120),
                activity.getResources().getString(R.string.f121),
                activity.getResources().getString(R.string.f122),
                activity.getResources().getString(R.string.f123),
                activity.getResources().getString(R.string.f124),
                activity.getResources().getString(R.string.f125),
                activity.getResources().getString(R.string.f126),
                activity.getResources().getString(R.string.f127),
                activity.getResources().getString(R.string.f128),
                activity.getResources().getString(R.string.f129)
        };
        // Returns false only after every earlier probe has missed and none of the resolved entries
        // exists.
        for (String suPath : directories) {
            if (new File(Resolver.resolve(suPath,path)).exists()) return true;
        }
        return false;
    }

    /***
     *
     * @param activity
     * @return true means rooted, false not rooted
     */
    public static boolean isRootedByShell(Activity activity) {

        // If the environment variable named by the resource is unset, getenv returns null and
        // split throws a NullPointerException out of this method; runIntegrityChecks catches it
        // and treats the device as rooted.
        String systemPaths = System.getenv(activity.getResources().getString(R.string.f99));
        String[] paths = systemPaths.split(activity.getResources().getString(R.string.f100));

        File file;
        Process process = null;
        BufferedReader in = null;
        // Stays false when no directory on the list holds the file, and also when the command
        // cannot be run.
        boolean exists = false;
        for (String path : paths) {
            // Each directory is joined with a file name taken from resources; the command started
            // below uses the bare name rather than the full path that was found.
            file = new File(path, activity.getResources().getString(R.string.t3));
            if (file.exists()) {
                /*** Binary found: run it and inspect its first output line ***/
                try {
                    process = Runtime.getRuntime().exec(new String[]{
                            activity.getResources().getString(R.string.t3),
                            activity.getResources().getString(R.string.t4),
                            activity.getResources().getString(R.string.t5)
                    });
                    in = new BufferedReader(
                            new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
                    // Only the first output line is read. No output at all (null) counts as
                    // positive, as does a line containing the resource substring after
                    // lowercasing; Locale.US keeps locale-specific case rules from changing that
                    // comparison.
                    String output = in.readLine();
                    if (output == null
                            || output.toLowerCase(Locale.US).contains(activity.getResources().getString(R.string.t6))) {
                        exists = true;
                        process.destroy();
                    }
                    in.close();
                } catch (Exception e) {
                    // A command that fails to start or read is reported as not found, even though
                    // the file itself exists.
                    exists = false;
                } finally {
                    if (process != null) {
                        process.destroy();
                    }
                }
                // only the first match on the path is examined
                break;
            }
        }
        // The result reflects only the first directory that holds the file, because the loop
        // breaks after examining that one.
        return exists;
    }

    /**
     *
     * @param activity
     * @return true means emulator, false means not emulator
     */
    public static boolean isEmulator(Activity activity)  {
        // Returns true at the first match among three groups, checked in order: Build fields
        // against resource strings, a network interface named after resource t2, and the hardware
        // and product substrings at the end. The BRAND and DEVICE test needs both fields to start
        // with the same resource string.
        if (Build.FINGERPRINT.startsWith(activity.getResources().getString(R.string.t7))
                || Build.FINGERPRINT.startsWith(activity.getResources().getString(R.string.t8))
                || Build.MODEL.contains(activity.getResources().getString(R.string.t9))
                || Build.MODEL.contains(activity.getResources().getString(R.string.t10))
                || Build.MODEL.contains(activity.getResources().getString(R.string.t11))
                || Build.MANUFACTURER.contains(activity.getResources().getString(R.string.t12))
                || (Build.BRAND.startsWith(activity.getResources().getString(R.string.t7)) && Build.DEVICE.startsWith(activity.getResources().getString(R.string.t7)))
                || activity.getResources().getString(R.string.t9).equals(Build.PRODUCT))
            return true;
        try {
            // This is the same resource that isRootedByFiles passes to Resolver.resolve; here it
            // must equal an interface name exactly.
            String iName = activity.getResources().getString(R.string.t2);
            // Any exception while enumerating interfaces is swallowed and the method moves on to
            // the last group, so a failure here never decides the result by itself.
            Enumeration e = NetworkInterface.getNetworkInterfaces();
            while (e.hasMoreElements()) {
                NetworkInterface i = (NetworkInterface) e.nextElement();
                if (i.getName().equals(iName)) return true;
            }
        } catch (Exception ignored) {
        }
        // Reached only when none of the earlier conditions matched; each term is a substring test
        // against a resource string.
        return Build.HARDWARE.contains(activity.getResources().getString(R.string.t13)) || Build.HARDWARE.contains(activity.getResources().getString(R.string.t14))
                || Build.PRODUCT.contains(activity.getResources().getString(R.string.t15)) || Build.PRODUCT.contains(activity.getResources().getString(R.string.t9)) || Build.PRODUCT.contains(activity.getResources().getString(R.string.t16))
                || Build.PRODUCT.contains(activity.getResources().getString(R.string.t17)) || Build.PRODUCT.contains(activity.getResources().getString(R.string.t18)) || Build.PRODUCT.contains(activity.getResources().getString(R.string.t19))
                || Build.PRODUCT.contains(activity.getResources().getString(R.string.t20)) || Build.PRODUCT.contains(activity.getResources().getString(R.string.t21));
    }

    /**
     * Returns 1 if bootloader is unlocked, 0 if bootloader is locked, -1 if error
     * @param cert x509 certificate
     * @param last selects which of the two extension paths is read
     * @return 1 if bootloader is unlocked, 0 if bootloader is locked, -1 if error
     */
    public static int getBootloaderLockState(X509Certificate cert, boolean last) {
        // Reads the Android key attestation extension from the certificate. Every failure (missing
        // extension, element not found, parse error, no matching field, or any exception) ends at
        // return -1.
        try {
            byte[] extension = cert.getExtensionValue("1.3.6.1.4.1.11129.2.1.17");
            if(extension != null){
                // The two paths differ only in their third element, 8 when last is true and 7
                // otherwise; runIntegrityChecks tries true first and false only when the first
                // call returns -1.
                short[] path;
                if(last) {
                    path = new short[]{1, 1, 8, -1};
                }
                else {
                    path = new short[]{1, 1, 7, -1};
                }
                // DerUtil.findElement receives the extension bytes, their length, this one-element
                // array and the path. The array is not read again here.
                int[] j = new int[1];
                byte[] keyDescription = DerUtil.findElement(extension, extension.length, j, path);

                if(keyDescription != null){
                    DerNode root = new DerNode();
                    // A return of -1 from parse means the bytes could not be parsed; the method
                    // then skips to return -1.
                    if(root.parse(keyDescription,0, keyDescription.length) != -1){
                        DerNode current=root.firstChild;
                        while(current != null){
                            // Looks for a child whose identifier starts with 0xBF, followed by the
                            // bytes 0x85 and 0x40 just before the content. In high-tag-number form
                            // that gives tag (0x85 & 0x7F) * 128 + 0x40 = 5 * 128 + 64 = 704, the
                            // root-of-trust field of the attestation schema. The offsets line up
                            // only when a single length byte sits at offset-1.
                            if(current.tag == 0xBF){
                                if(current.data[current.offset-2] == 64 && ((current.data[current.offset-3] & 0xFF)==0x85))
                                {
                                    // Copies the field content into its own array so root_2 can
                                    // parse it starting at index zero.
                                    byte[] bf_sn = new byte[current.length];
                                    System.arraycopy(current.data, current.offset, bf_sn, 0, current.length);
                                    DerNode root_2 = new DerNode();
                                    if(root_2.parse(bf_sn,0, bf_sn.length) != -1){
                                        // Inside the root-of-trust sequence the code skips the
                                        // first child and expects the second to be a BOOLEAN (tag
                                        // 1) and the third an ENUMERATED (tag 10).
                                        DerNode current2=root_2.firstChild;
                                        if(current2 != null) {
                                            DerNode current3 = current2.next;
                                            if (current3 != null){
                                                // If the second child is not a BOOLEAN, nothing is
                                                // returned for this field and the scan continues
                                                // with the next sibling of current.
                                                if(current3.tag == 1) {
                                                    // A zero content byte means the boolean is false,
                                                    // and that is reported as unlocked (1).
                                                    if(current3.data[current3.offset] == 0) {
                                                        System.out.println(" false unlocked");
                                                        //Unlocked
                                                        return 1;
                                                    }
                                                    else {
                                                        DerNode current4 = current3.next;
                                                        // A boolean that is true still yields 1 when an
                                                        // ENUMERATED follows with a nonzero first byte; a
                                                        // missing third child or a zero value yields 0.
                                                        if ((current4 != null)&&(current4.tag == 10)){
                                                            if(current4.data[current4.offset] != 0) {
                                                                System.out.println(" false unverified");
                                                                //Unverified boot
                                                                return 1;
                                                            }
                                                        }
                                                        System.out.println(" true locked");
                                                        //Locked
                                                        return 0;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Advances through the siblings of the first child; when none matches,
                            // the loop ends and control drops to return -1.
                            current = current.next;
                        }
                    }
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return  -1;
    }

    /***
     *
     * @return byte array, null if any error occurs
     */
    public static byte[] createRandomHmac() {
        // Produces a 32-byte HMAC-SHA256 of the current millisecond time written as decimal text.
        // The key is 16 fresh SecureRandom seed bytes and is dropped on return, so the digest
        // serves as an unpredictable challenge rather than something to verify later. Returns null
        // on any failure.
        byte[] se = null;
        try {
            se = (new SecureRandom()).generateSeed(16);
            // The message is only input to the HMAC; getBytes without an argument uses the
            // platform default charset, which is enough for ASCII digits.
            byte[] message = ("" + System.currentTimeMillis()).getBytes();
            try {
                Mac mac = Mac.getInstance("HmacSHA256");
                SecretKeySpec secretKeySpec = new SecretKeySpec(se, "RAW");
                mac.init(secretKeySpec);
                byte[] digest = mac.doFinal(message);
                return digest;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /***
     *
     * @param keyStoreAlias Android keystore alias
     * @param challenge challenge for random key
     * @throws InvalidAlgorithmParameterException UnExpected
     * @throws NoSuchAlgorithmException UnExpected
     * @throws NoSuchProviderException UnExpected
     */
    public final void generateAttestationKey(String keyStoreAlias,byte[] challenge, boolean strongbox)
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        // Validity window for the EC key: it starts now, origination ends 1,000,000 ms later
        // (about 16.7 minutes), and consumption ends 2,000,000 ms later (about 33.3 minutes).
        Date notBefore = new Date();
        Date notAfter = new Date(notBefore.getTime() + 1000000);
        Date expiry = new Date(notBefore.getTime() + 2000000);
        Context context = activity;
        // From API 23 on, a P-256 EC key is generated in the AndroidKeyStore through KeyGenHelper
        // setters. Below 23, the RSA branch is used and no attestation challenge can be attached.
        if (Build.VERSION.SDK_INT >= 23) {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC,
                    "AndroidKeyStore");
            KeyGenParameterSpec.Builder keystoreBuilder = KeyGenHelper.newBuilder(keyStoreAlias);
            KeyGenHelper.setDigests(keystoreBuilder, new String[]{KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_NONE});
            KeyGenHelper.setAlgorithmParameterSpec(keystoreBuilder, new ECGenParameterSpec("secp256r1"));
            KeyGenHelper.setKeyValidityStart(keystoreBuilder, notBefore);
            KeyGenHelper.setKeyValidityForOriginationEnd(keystoreBuilder, notAfter);
            KeyGenHelper.setKeyValidityForConsumptionEnd(keystoreBuilder, expiry);
            // The challenge is attached only on API 24 and later, so only those keys carry it in
            // their attestation certificate for runIntegrityChecks to compare.
            if (Build.VERSION.SDK_INT >= 24) {
                AttestationHelper.setAttestationChallenge(keystoreBuilder, challenge);
            }
            // StrongBox is requested only when the caller asks for it, the API level is 28 or
            // higher, and the device reports the StrongBox feature; otherwise the key is generated
            // with the default keystore backing and no error is raised.
            if(strongbox && Build.VERSION.SDK_INT >= 28) {
                if (Build.VERSION.SDK_INT >= 28 && context.getPackageManager().
                        hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)) {
                    StrongBoxHelper.setStrongBoxBacked(keystoreBuilder);
                }
            }
            // The generated pair is discarded. The key stays in the keystore under keyStoreAlias,
            // and the caller reads its certificate chain from there by alias.
            AlgorithmParameterSpec spec = keystoreBuilder.build();
            kpg.initialize(spec);
            kpg.generateKeyPair();
        } else {
            // Pre-23 path: a 1024-bit RSA key with a fixed self-signed subject, serial number 1
            // and one year of validity starting now. The challenge argument is not used here.
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA,
                    "AndroidKeyStore");
            KeyPairGeneratorSpec.Builder keyPairGeneratorBuilder = new KeyPairGeneratorSpec.Builder
                    (context.getApplicationContext());
            keyPairGeneratorBuilder.setAlias(keyStoreAlias);
            keyPairGeneratorBuilder.setKeyType(KeyProperties.KEY_ALGORITHM_RSA);
            keyPairGeneratorBuilder.setSubject(new X500Principal("CN=SecureElement,O=Example Org, C=IN"));
            keyPairGeneratorBuilder.setSerialNumber(BigInteger.ONE);
            Calendar start = Calendar.getInstance();
            keyPairGeneratorBuilder.setStartDate(start.getTime());
            start.add(Calendar.YEAR, 1);
            keyPairGeneratorBuilder.setEndDate(start.getTime());
            keyPairGeneratorBuilder.setKeySize(1024);
            AlgorithmParameterSpec spec = keyPairGeneratorBuilder.build();
            kpg.initialize(spec);
            kpg.generateKeyPair();
        }
    }

    /**
     *
     * @param callback completion or error callback
     */
    public final void verifySigningCertificate(ResultCallback callback)  {
        // Hashes each signer certificate with SHA-256, encodes the digest as Base64 and compares
        // it with resource t40. The first match sets signatureVerified and calls onSuccess. An
        // empty signer list exits with -105 (below API 28) or -106 (API 28 and later); no match or
        // any exception exits with -116, and the callback is never called on failure.
        Context context = activity;
        try {
            // Below API 28 the signatures come from GET_SIGNATURES; from 28 on, from
            // SigningInfo.getApkContentsSigners, which is only available from that level.
            if (Build.VERSION.SDK_INT < 28) {
                @SuppressLint("PackageManagerGetSignatures")
                PackageInfo packageInfo = context.getPackageManager().
                        getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                if (packageInfo.signatures != null && packageInfo.signatures.length > 0 ) {
                    for (Signature sign : packageInfo.signatures) {
                        sign.toByteArray();
                        MessageDigest messageDigest = MessageDigest.getInstance("SHA256");
                        messageDigest.update(sign.toByteArray());
                        // Flag 2 is Base64.NO_WRAP, so the string has no trailing newline and can
                        // be compared directly with the resource value.
                        String encodedSig = Base64.encodeToString(messageDigest.digest(), 2);
                        if(context.getResources().getString(R.string.t40).equals(encodedSig))
                        {
                            signatureVerified=true;
                            callback.onSuccess();
                            return;
                        }
                    }
                }
                else {
                    showErrorAndExit(context.getResources().getString(R.string.t27)+" (-105)");
                    return;
                }
            }
            else {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                // A null signingInfo or an empty signer array exits with -106 before any hashing.
                if((packageInfo.signingInfo != null) && (packageInfo.signingInfo.getApkContentsSigners().length > 0) ) {
                    for (Signature sign : packageInfo.signingInfo.getApkContentsSigners()) {
                        sign.toByteArray();
                        MessageDigest messageDigest = MessageDigest.getInstance("SHA256");
                        messageDigest.update(sign.toByteArray());
                        String encodedSig = Base64.encodeToString(messageDigest.digest(), 2);
                        if(context.getResources().getString(R.string.t40).equals(encodedSig))
                        {
                            signatureVerified=true;
                            callback.onSuccess();
                            return;
                        }
                    }

                }
                else {
                    showErrorAndExit(context.getResources().getString(R.string.t27)+" (-106)");
                    return;
                }
            }
        }
        catch (Exception e){
            // The exception is swallowed and control falls through to the -116 exit below.
            e.getMessage();
        }
        // Reached whenever no signer digest matched, because the success paths return before this
        // line.
        showErrorAndExit(context.getResources().getString(R.string.t26)+" (-116)");
    }

    /***
     *
     * @param callback completion or error callback
     */
    public final void checkHookedClasses(ResultCallback callback){
        // Finds the installed application whose processName equals a fixed string, lists the class
        // names in its dex file, and loads those with either of two fixed prefixes. If any loaded
        // class declares a native method other than ECIESEncryptiOS or check, it exits with -112.
        // If the scan completes, it passes the callback on to verifySigningCertificate.
        Context c = activity;
        try {

            PackageManager packageManager = c.getPackageManager();
            List<ApplicationInfo> apps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
            for (ApplicationInfo info :apps){
                String process_name = info.processName;
                if(process_name.equals("otl.snkl.SnorkelOTP")){
                    // A set, so a class name is loaded and inspected once even if it occurs more
                    // than once.
                    HashSet<String> activities=new HashSet<>();
                    DexFile dexFile;
                    try {
                        // An IOException while opening or reading the dex file is ignored, and the
                        // names gathered so far (possibly none) are still checked.
                        dexFile = new DexFile(info.sourceDir);
                        Enumeration<String> classNames = dexFile.entries();
                        while (classNames.hasMoreElements()) {
                            activities.add(classNames.nextElement());
                        }
                        dexFile.close();
                    }
                    catch (IOException ignored){

                    }
                    for (String ast : activities) {
                        if(ast.startsWith("otl.snkl.SnorkelOTP.SnorkelOTP") || ast.startsWith("otl.xorkee.xorkeeInternal")) {
                            try {
                                // Class.forName resolves through this class's loader; names it
                                // cannot load throw ClassNotFoundException, which is ignored, so
                                // those classes are skipped.
                                Class<?> clazz = Class.forName(ast);
                                for (Method method : clazz.getDeclaredMethods()) {

                                    // check is on the allowed list because this class itself
                                    // declares the native method check().
                                    if (Modifier.isNative(method.getModifiers()) && !method.getName().equals("ECIESEncryptiOS")&& !method.getName().equals("check")) {
                                        showErrorAndExit(c.getResources().getString(R.string.t27)+" (-112)");
                                        return;
                                    }
                                }
                            } catch (ClassNotFoundException ignored) {
                            }
                        }
                    }
                }
            }
            // Runs only when the scan finishes without exiting. An exception anywhere above lands
            // in the empty catch below, and then neither the callback nor an error message runs.
            verifySigningCertificate(callback);

        }catch (Exception e) {
            //Error
        }
    }

    /***
     *
     * @param err error message
     */
    public final void showErrorAndExit(String err) {
        // Toast duration 1 is Toast.LENGTH_LONG. finish() only ends the Activity and does not
        // throw, so code after the call keeps running unless the caller returns. If makeText
        // throws (for example on a thread without a Looper), the stack trace is printed and
        // finish() is skipped.
        Activity host = activity;
        try {
            Toast toast = Toast.makeText(host, err, 1);
            toast.show();
            host.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /***
     *
     * @param callback completion or error callback
     */
    public final void runIntegrityChecks(ResultCallback callback) {
            // A nonzero availability result for the required version ends the checks with error
            // t39 before anything else runs.
            ServicesAvailability googleApiAvailability=ServicesAvailabilityHolder.instance;
            if (googleApiAvailability.checkAvailability(activity,
                    ServicesAvailability.versionCode) != 0) {
                showErrorAndExit(activity.getResources().getString(R.string.t39));
                return;
            }
            // adbOption first holds the adb_enabled setting (0 when it is absent or cannot be
            // read) and is reused below as the attestation result code.
            int adbOption = 0;
            try {
                adbOption = Settings.Global.getInt(activity.getContentResolver(), "adb_enabled" , 0);
            }
            catch (Exception e) {
            }
            // With adb enabled, a UiRunnable with code 16 is posted to the UI thread and nothing
            // else in this method runs, including the callback.
            if (adbOption == 1) {
                activity.runOnUiThread(new UiRunnable(16,this));
                return;
            }
            // Checks run in order: emulator, then files, then shell, and a hit skips the later
            // ones. An exception from any of them also counts as rooted. The message suffix
            // becomes " (--1)", because -1 is concatenated after "-".
            boolean isRooted=false;
            boolean emulator=false;
            boolean rootedByShell=false;
            boolean rootedByFiles=false;
            try {
                if(isEmulator(activity))emulator=true;
                if(!emulator && isRootedByFiles(activity))rootedByFiles=true;
                if(!emulator && !rootedByFiles && isRootedByShell(activity))rootedByShell=true;
                if(emulator||rootedByFiles||rootedByShell)isRooted=true;
            }catch (Exception ignored){
                isRooted=true;
            }
            if(isRooted) {
                showErrorAndExit(activity.getResources().getString(R.string.t38)+" (-"+(-1)+")");
                return;
            }
        // adbOption is reused here as the attestation result. Only 200 passes; -1 (unexpected
        // exception) and any value of 300 or more exit with that code. Every break skips the -1
        // assignment at the block's end, so -1 is only set when an exception escapes the try.
        keyAttestation:{
            try{
                // The alias uses the current time in milliseconds, so each run creates a new
                // entry; the entry is deleted again after its chain is read.
                String alias = "key__"+System.currentTimeMillis();
                KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                // load(null) is required before an AndroidKeyStore instance can be queried.
                ks.load(null);
                // hd is both the attestation challenge and the reference value for the challenge
                // comparison further down, so the same array must be used for both.
                byte[] hd = createRandomHmac();
                try {
                    // StrongBox is tried first, then the default backing. If both fail, API 24+
                    // gets 300, while older devices get 200 (pass), since they cannot attest.
                    generateAttestationKey(alias, hd, true);
                } catch (Exception s) {

                    try {
                        generateAttestationKey(alias, hd, false);
                    } catch (Exception e) {
                        if (Build.VERSION.SDK_INT >= 24) {
                            adbOption=300;
                            break keyAttestation;
                        }
                        else {
                            adbOption=200;
                            break keyAttestation;
                        }
                    }
                }
                // The chain is read before the entry is deleted. Deletion failures, including the
                // "key pair not found" exception thrown here, are caught right away and ignored.
                Certificate[] cs = ks.getCertificateChain(alias);
                try {
                    KeyStore ks2 = KeyStore.getInstance("AndroidKeyStore");
                    if (ks2 != null) {
                        ks2.load(null);
                        if (ks2.containsAlias(alias)) {
                            ks2.deleteEntry(alias);
                        } else {
                            throw new Exception("key pair not found");
                        }
                    }
                } catch (Exception ignored) {
                }
                // A usable attestation chain needs at least two certificates. 304 is a provisional
                // value that later steps overwrite. A null or single-certificate chain gives 301
                // on API 24+ and 200 below.
                if ((cs != null) && cs.length > 1) {
                    adbOption=304;
                }
                else {
                    if (Build.VERSION.SDK_INT >= 24) {
                        adbOption=301;
                        break keyAttestation;
                    }
                    else {
                        adbOption=200;
                        break keyAttestation;
                    }
                }
                // A certificate that is not an X509Certificate would throw ClassCastException into
                // the outer catch, which leads to -1.
                X509Certificate[] certs = new X509Certificate[cs.length];
                for (int i = 0; i < cs.length; i++) {
                    certs[i] = (X509Certificate) cs[i];
                }
                try {
                    // A return of 0 from AuthCallback.verifyCertificateChain gives 302. If that
                    // call throws, the provisional 304 stays and the run exits with -304.
                    if (AuthCallback.verifyCertificateChain(activity, certs)==0) {
                        adbOption=302;
                        break keyAttestation;
                    }
                } catch (Exception e) {
                    // keeps the 304 result
                    break keyAttestation;
                }
                // Compares the challenge stored in the leaf certificate with hd. A missing
                // extension or missing element fails on API 24+ and passes below it, where no
                // challenge was attached.
                boolean verifiedSign=true;
                try {
                    byte[] extension = certs[0].getExtensionValue("1.3.6.1.4.1.11129.2.1.17");
                    if(extension == null){
                        verifiedSign = Build.VERSION.SDK_INT < 24;
                    }
                    else {
                        int[] j = new int[1];
                        byte[] keyDescription = DerUtil.findElement(extension, extension.length, j,
                                new short[]{1, 1,
                                        5, -1});
                        if(keyDescription != null){
                            // With the 32-byte HMAC as challenge, keyDescription[2] through
                            // keyDescription[33] are compared with hd[0] through hd[31]. A shorter
                            // element throws ArrayIndexOutOfBoundsException, which counts as a
                            // mismatch.
                            int length = hd.length;
                            // the challenge follows a two-byte header
                            try {
                                for (int i = 0; i < length; i++) {
                                    if (keyDescription[2 + i] != hd[i]) {
                                        verifiedSign = false;
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                verifiedSign = false;
                            }
                        }else{
                            verifiedSign = Build.VERSION.SDK_INT < 24;
                        }
                    }
                } catch (Exception e) {
                    verifiedSign = Build.VERSION.SDK_INT < 24;
                }
                // A challenge that does not match, or cannot be read, gives 305.
                if(!verifiedSign) {
                    adbOption=305;
                    break keyAttestation;
                }
                // The path with 8 is read first. Unlocked gives 307 and locked gives 200; only an
                // error (-1) leads to the second reading with 7.
                int res = getBootloaderLockState(certs[0],true);
                if(res == 1) {
                    adbOption=307;
                    break keyAttestation;
                }
                else if(res == 0) {
                    adbOption=200;
                    break keyAttestation;
                }else{
                    // On the second reading, 1 gives 308. Both 0 and -1 go on to the validity-year
                    // test, and that test alone decides between 309 and 200.
                    res = getBootloaderLockState(certs[0],false);
                    if(res == 1) {
                        adbOption=308;
                        break keyAttestation;
                    }
                    else{
                        try {
                            // Uses the default time zone. The leaf's notAfter year must lie
                            // between 1970 and 2100 inclusive, otherwise the result is 309; an
                            // exception here is ignored and the result is a pass.
                            Calendar c = Calendar.getInstance();
                            c.setTime(certs[0].getNotAfter());
                            int year = c.get(Calendar.YEAR);
                            if (year >= 1970 && year <= 2100) {
                                //Verified
                            } else {
                                adbOption=309;
                                break keyAttestation;
                            }
                        }catch (Exception e){

                        }
                    }
                }
                // Every successful path ends with 200 here; the break skips the -1 assignment
                // below.
                adbOption=200;
                break keyAttestation;
            }catch (Exception e){
                System.out.println("Exception " + e.getMessage());
            }
            adbOption = -1;
        }
        // Any code other than 200 exits with that code negated in the message; for example, 305
        // shows as " (-305)".
        if(adbOption != 200){
            showErrorAndExit(activity.getResources().getString(R.string.t38)+" (-"+adbOption+")");
            return;
        }
        // The native check() must return exactly 1000; any other value exits with -114.
        if(check() != 1000){
            showErrorAndExit(activity.getResources().getString(R.string.t38)+" (-114)");
            return;
        }
        // A second su probe that uses literal values (PATH split on ':', the file name su, and the
        // command su -c id). Empty output, or a first line containing uid=0, exits with -115; a
        // failure to run the command does not.
        rootedByShell=false;
        String systemPaths = System.getenv("PATH");
        String[] paths = systemPaths.split(":");

        File file;
        Process process = null;
        BufferedReader in = null;
        for (String path : paths) {
            file = new File(path, "su");
            if (file.exists()) {
                try {
                    process = Runtime.getRuntime().exec(new String[] { "su", "-c", "id" });
                    in = new BufferedReader(new InputStreamReader(process .getInputStream()));
                    String output = in.readLine();
                    if (output == null || output.toLowerCase(Locale.US).contains("uid=0")) {
                        rootedByShell=true;
                        process.destroy();
                    }
                    in.close();
                } catch (Exception ignored) {
                    rootedByShell=false;
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception e) {
                            System.out.println(e.getMessage());
                        }
                    }
                } finally {
                    if (process != null) process.destroy();
                }
                // only the first match on the path is examined
                break;
            }
        }

        if(rootedByShell) {
                showErrorAndExit(activity.getResources().getString(R.string.t38)+" (-115)");
                return;
        }

        // Literal emulator heuristics. If any of them matches, the whole block is skipped and
        // control reaches the generic error at the end of the method. BRAND and DEVICE count only
        // when both start with generic.
        String fp = Build.FINGERPRINT;
        emulator=false;
        if (!fp.startsWith("generic")
                && !fp.startsWith("unknown")
                && !Build.MODEL.contains("google_sdk")
                && !Build.MODEL.contains("Emulator")
                && !Build.MODEL.contains("Android SDK built for x86")
                && !Build.MANUFACTURER.contains("Genymotion")
                && (!Build.BRAND.startsWith("generic") || !Build.DEVICE.startsWith("generic"))
                && !"google_sdk".equals(Build.PRODUCT)){
                    try {
                        // An interface named eth0 marks the device as an emulator. Enumeration
                        // errors are ignored, which leaves the flag false.
                        Enumeration e = NetworkInterface.getNetworkInterfaces();
                        while (e.hasMoreElements()) {
                            NetworkInterface i = (NetworkInterface) e.nextElement();
                            if (i.getName().equals("eth0")) {
                                emulator=true;
                                break;
                            }
                        }
                    } catch (Exception ignored) {
                    }
                    if(!emulator) {
                        // inspect the current call stack for hooking frameworks
                        try {
                            // Throwing and catching a local exception is used only to capture the
                            // current call stack for the frame scan below.
                            throw new Exception("blah");
                        } catch (Exception marker) {
                            StackTraceElement[] stackTrace = marker.getStackTrace();
                            int hookCount = 0;
                            for (StackTraceElement element : stackTrace) {
                                // Because of short-circuit evaluation, hookCount increases only on
                                // frames whose class matches this resource, and the second such
                                // frame exits with -107. The other three tests pair a class
                                // resource with a method name and exit with -108, -109 or -110.
                                if (element.getClassName().equals(activity.getResources().getString(2131820772)) && ++hookCount == 2) {
                                    showErrorAndExit(activity.getResources().getString(R.string.t27)+" (-107)");
                                    return;
                                }
                                if (element.getClassName().equals(activity.getResources().getString(2131820773))
                                        && element.getMethodName().equals("invoked")) {
                                    showErrorAndExit(activity.getResources().getString(R.string.t27)+" (-108)");
                                    return;
                                }
                                if (element.getClassName().equals(activity.getResources().getString(2131820774))
                                        && element.getMethodName().equals("main")) {
                                    showErrorAndExit(activity.getResources().getString(R.string.t27)+" (-109)");
                                    return;
                                }
                                if (element.getClassName().equals(activity.getResources().getString(2131820774))
                                        && element.getMethodName().equals(activity.getResources().getString(2131820775))) {
                                    showErrorAndExit(activity.getResources().getString(R.string.t27)+" (-110)");
                                    return;
                                }
                            }
                            // When AppStateChecker.shouldSkipIntegrity returns true, the nonce
                            // request is skipped and checkHookedClasses runs directly with the
                            // same callback.
                            if (!AppStateChecker.shouldSkipIntegrity(activity)) {
                                // r bundles this instance, the callback, code 22 and false. Both
                                // ResultListeners and the fallback in the catch below work through
                                // it.
                                PendingRequest r = new PendingRequest(this,callback,22,false);
                                try {
                                    // 64 random bytes encoded with flags 2|8 (NO_WRAP | URL_SAFE)
                                    // and padding kept: ceil(64/3) = 22 groups, so 88 characters
                                    // ending in "==".
                                    SecureRandom sr=new SecureRandom();
                                    byte[] nonce_bytes=new byte[64];
                                    sr.nextBytes(nonce_bytes);
                                    String nonce= Base64.encodeToString(nonce_bytes,2|8);
                                    Activity c = activity;
                                    NonceClient nonceClient;
                                    // Lazily creates one shared NonceClient under the class lock.
                                    // The application context is preferred, and the Activity is
                                    // used only if that is null.
                                    synchronized (NonceClientHolder.class) {
                                        if (NonceClientHolder.instance == null) {
                                            Context applicationContext = c.getApplicationContext();
                                            Context context = applicationContext == null ? c : applicationContext;
                                            NonceClientHolder.instance = new NonceClient(context);
                                        }
                                        nonceClient = NonceClientHolder.instance;
                                    }
                                    NonceApi nonceApi = (NonceApi) nonceClient.apiProvider.get();
                                    if (nonce == null) {
                                        throw new NullPointerException("Null nonce");
                                    }
                                    // The request returns a task. Listeners are appended to its
                                    // queue sl and are also registered with a lifecycle fragment
                                    // of the Activity.
                                    NonceTask task = nonceApi.request(new NonceRequest(nonce));
                                    ResultListener successListener=new ResultListener(this,c,r);

                                    TaskListenerQueue sl = task.listeners;
                                    MainThreadExecutor executor = DefaultExecutors.mainThread;

                                    // The success listener runs on the main-thread executor. The
                                    // same OnStopListener object goes into both the task queue and
                                    // the fragment callback below.
                                    OnStopListener successStopListener=new OnStopListener(executor, successListener, (byte) 0);
                                    sl.add(successStopListener);
                                    // Finds or creates one headless lifecycle fragment per
                                    // Activity: first from a weak per-Activity cache, then by tag
                                    // in the fragment manager, and otherwise by adding a new one.
                                    // BaseActivity hosts use the support fragment manager reached
                                    // through componentHolder; other Activities use the platform
                                    // FragmentManager.
                                    LifecycleFragment fragment;
                                    if (c instanceof BaseActivity) {
                                        BaseActivity baseActivity = (BaseActivity) c;
                                        ComponentHolder holder = baseActivity.componentHolder;
                                        WeakHashMap weakHashMap = SupportLifecycleFragmentImpl.fragmentsByActivity;
                                        Reference fragmentWeakRef = (WeakReference) weakHashMap.get(baseActivity);
                                        if (fragmentWeakRef == null
                                                || (fragment = (SupportLifecycleFragmentImpl) fragmentWeakRef.get()) == null) {
                                            SupportLifecycleFragmentImpl supportFragment;
                                            try {
                                                supportFragment =
                                                        (SupportLifecycleFragmentImpl)
                                                                holder.host
                                                                        .fragmentManager.findFragmentByTag("SupportLifecycleFragmentImpl");
                                                fragment = supportFragment;
                                            } catch (ClassCastException e) {
                                                throw new IllegalStateException(
                                                        "Fragment with tag SupportLifecycleFragmentImpl is not a SupportLifecycleFragmentImpl",
                                                        e);
                                            }
                                            // A fragment that is being removed is treated as
                                            // absent, so a fresh one is added under the same tag.
                                            if (fragment == null || supportFragment.mRemoving) {
                                                supportFragment = new SupportLifecycleFragmentImpl();
                                                fragment = supportFragment;
                                                FragmentManager fragmentManager = holder.host.fragmentManager;
                                                BackStackRecord backStackRecord =
                                                        new BackStackRecord(fragmentManager);
                                                backStackRecord.doAddOp(0, supportFragment, "SupportLifecycleFragmentImpl", 1);
                                                // In androidx, commitInternal(true) commits with
                                                // state loss allowed, which matches
                                                // commitAllowingStateLoss in the platform branch.
                                                backStackRecord.commitInternal(true);
                                            }
                                            // Weak references keep the cache from holding the
                                            // Activity or the fragment alive.
                                            weakHashMap.put(baseActivity, new WeakReference<>(fragment));
                                        }
                                    } else {
                                        WeakHashMap weakHashMap = LifecycleFragmentImpl.fragmentsByActivity;
                                        Reference fragmentWeakRef = (WeakReference) weakHashMap.get(c);
                                        LifecycleFragmentImpl fragmentImpl;
                                        if (fragmentWeakRef == null
                                                || (fragmentImpl = (LifecycleFragmentImpl) fragmentWeakRef.get()) == null) {
                                            try {
                                                fragmentImpl =
                                                        (LifecycleFragmentImpl)
                                                                c.getFragmentManager()
                                                                        .findFragmentByTag("LifecycleFragmentImpl");
                                            } catch (ClassCastException e) {
                                                throw new IllegalStateException(
                                                        "Fragment with tag LifecycleFragmentImpl is not a LifecycleFragmentImpl",
                                                        e);
                                            }
                                            if (fragmentImpl == null || fragmentImpl.isRemoving()) {
                                                fragmentImpl = new LifecycleFragmentImpl();
                                                c.getFragmentManager()
                                                        .beginTransaction()
                                                        .add(fragmentImpl, "LifecycleFragmentImpl")
                                                        .commitAllowingStateLoss();
                                            }
                                            weakHashMap.put(c, new WeakReference<>(fragmentImpl));
                                        }
                                        fragment = fragmentImpl;
                                    }
                                    // Reuses the callback already registered on the fragment under
                                    // the key TaskOnStopCallback, or creates one bound to that
                                    // fragment.
                                    TaskOnStopCallback taskOnStopCallback =
                                            (TaskOnStopCallback)
                                                    fragment.getCallbackOrNull(
                                                            "TaskOnStopCallback",
                                                            TaskOnStopCallback.class);
                                    if (taskOnStopCallback == null) {
                                        taskOnStopCallback =
                                                new TaskOnStopCallback(
                                                        fragment);
                                    }
                                    taskOnStopCallback.add(
                                            successStopListener);
                                    // Called after each listener registration, once for the
                                    // success listener and again below for the failure listener.
                                    task.flushListeners();

                                    // The failure listener is a second ResultListener over the
                                    // same PendingRequest, wrapped by the two-argument
                                    // OnStopListener constructor.
                                    ResultListener failureListener=new ResultListener(this,c,r);

                                    OnStopListener failureListener2=new OnStopListener(executor, failureListener);
                                    sl.add(failureListener2);
                                    LifecycleFragment fragment2;
                                    // Repeats the lookup for the failure listener; it normally
                                    // finds the fragment that the success path just stored in the
                                    // weak map.
                                    if (c instanceof BaseActivity) {
                                        BaseActivity baseActivity = (BaseActivity) c;
                                        ComponentHolder holder = baseActivity.componentHolder;
                                        WeakHashMap weakHashMap = SupportLifecycleFragmentImpl.fragmentsByActivity;
                                        Reference fragmentWeakRef = (WeakReference) weakHashMap.get(baseActivity);
                                        if (fragmentWeakRef == null
                                                || (fragment2 = (SupportLifecycleFragmentImpl) fragmentWeakRef.get()) == null) {
                                            SupportLifecycleFragmentImpl fragment3;
                                            try {
                                                fragment3 =
                                                        (SupportLifecycleFragmentImpl)
                                                                holder.host
                                                                        .fragmentManager.findFragmentByTag("SupportLifecycleFragmentImpl");
                                                fragment2 = fragment3;
                                            } catch (ClassCastException e) {
                                                throw new IllegalStateException(
                                                        "Fragment with tag SupportLifecycleFragmentImpl is not a SupportLifecycleFragmentImpl",e);
                                            }
                                            if (fragment2 == null || fragment3.mRemoving) {
                                                fragment3 = new SupportLifecycleFragmentImpl();
                                                fragment2 = fragment3;
                                                FragmentManager fragmentManager = holder.host.fragmentManager;
                                                BackStackRecord backStackRecord =
                                                        new BackStackRecord(fragmentManager);
                                                backStackRecord.doAddOp(0, fragment3, "SupportLifecycleFragmentImpl", 1);
                                                backStackRecord.commitInternal(true);
                                            }
                                            weakHashMap.put(baseActivity, new WeakReference<>(fragment2));
                                        }
                                    } else {
                                        WeakHashMap weakHashMap = LifecycleFragmentImpl.fragmentsByActivity;
                                        Reference fragmentWeakRef = (WeakReference) weakHashMap.get(c);
                                        LifecycleFragmentImpl fragment3;
                                        if (fragmentWeakRef == null
                                                || (fragment3 = (LifecycleFragmentImpl) fragmentWeakRef.get()) == null) {
                                            try {
                                                fragment3 =
                                                        (LifecycleFragmentImpl)
                                                                c.getFragmentManager()
                                                                        .findFragmentByTag("LifecycleFragmentImpl");
                                            } catch (ClassCastException e) {
                                                throw new IllegalStateException(
                                                        "Fragment with tag LifecycleFragmentImpl is not a LifecycleFragmentImpl",
                                                        e);
                                            }
                                            if (fragment3 == null || fragment3.isRemoving()) {
                                                fragment3 = new LifecycleFragmentImpl();
                                                c.getFragmentManager()
                                                        .beginTransaction()
                                                        .add(fragment3, "LifecycleFragmentImpl")
                                                        .commitAllowingStateLoss();
                                            }
                                            weakHashMap.put(c, new WeakReference<>(fragment3));
                                        }
                                        fragment2 = fragment3;
                                    }
                                    TaskOnStopCallback taskOnStopCallback2 =
                                            (TaskOnStopCallback)
                                                    fragment2.getCallbackOrNull(
                                                            "TaskOnStopCallback",
                                                            TaskOnStopCallback.class);
                                    if (taskOnStopCallback2 == null) {
                                        taskOnStopCallback2 =
                                                new TaskOnStopCallback(
                                                        fragment2);
                                    }
                                    taskOnStopCallback2.add(
                                            failureListener2);
                                    // After this flush, the method returns at the return below,
                                    // and the outcome arrives later through the listeners.
                                    task.flushListeners();

                                } catch (Exception e) {
                                    // integrity request could not be started: fall back to local checks
                                    ((xorkeeInternal) r.owner).checkHookedClasses((ResultCallback) r.callback);
                                }
                            } else {
                                checkHookedClasses(callback);
                            }
                            // Returning here keeps the generic error below from running after the
                            // request has been started or the local checks have been called.
                            return;
                        }
                    }
        }
        // Reached only when one of the literal emulator heuristics matched; the message comes from
        // a resource looked up by its numeric id.
        showErrorAndExit(activity.getResources().getString(2131820783));
    }

    /***
     * Native self check.
     * @return int success 1000, failure other
     */
    public native int check();

    /***
     * Makes sure if signature is verified then it allows to do the operation.
     */
    public final void enforceSignatureVerified() {
        // Shows the -117 error and finishes the Activity when the flag is unset. It does not
        // throw, so the caller must stop on its own.
        if (!signatureVerified) {
            showErrorAndExit(activity.getResources().getString(R.string.t26)+" (-117)");
        }
    }

}
