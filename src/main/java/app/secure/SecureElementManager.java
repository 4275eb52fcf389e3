/*
 * Manages RSA key pairs in the platform key store: it creates, looks up, signs with and deletes
 * them, and ties optional user authentication to whether biometric or fingerprint hardware reports
 * enrolled data. Each key method checks in the same order: the key store is present, then the
 * alias is present, then the operation runs. Most of these methods rewrap any failure in a checked
 * Exception. The other constructors reuse the four public fields as unrelated slots. Further
 * helpers treat those slots as a dependency map, a cached JSON map, or the wrapper list and menu
 * cache of an action-mode callback adapter.
 */
package app.secure;

import E.KeyGenApi24;

import L.KeyGenApi23;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import i.SupportActionModeWrapper;

import j.MenuWrapperICS;
import j.SupportMenu;
import j.MenuItemWrapperICS;

import java.io.IOException;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.security.auth.x500.X500Principal;

import androidx.collection.SimpleArrayMap;

import otl.snkl.SnorkelOTP.SnorkelOTP;

public final class SecureElementManager {
    // Each field holds a different type depending on which constructor built the instance.
    public Object keyStore;
    public Object appContext;
    public Object fpMgr;
    public Object bioMgr;

    /**
     * Loads the AndroidKeyStore provider, then fetches the fingerprint service on API 23+ and the
     * biometric service on API 29+. On older releases those fields stay null, and
     * isBiometricAvailable uses those nulls to choose its path. Any failure, including a missing
     * provider, is wrapped in one more Exception.
     */
    public SecureElementManager(SnorkelOTP app) throws Exception {
        keyStore = null;
        fpMgr = null;
        bioMgr = null;
        try {
            appContext = app;
            String ANDROID_KEYSTORE = "AndroidKeyStore";
            KeyStore store = KeyStore.getInstance(ANDROID_KEYSTORE);
            keyStore = store;
            if (store == null)
                throw new Exception("Secure Element support not available");

            // The store must be loaded before any alias lookup; a null parameter loads it without
            // a stream or password.
            store.load(null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                fpMgr = (FingerprintManager) app.getSystemService(FingerprintManager.class);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                bioMgr = (BiometricManager) app.getSystemService(BiometricManager.class);
            }
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    /**
     * Removes the fixed authentication key alias. A missing store or alias throws, and the catch
     * below wraps that exception again, so callers see it as the cause.
     */
    public void deleteKey() throws Exception {
        KeyStore keyStore = (KeyStore) this.keyStore;
        try {
            String ALIAS = "otl_tee_authentication_key";
            if (keyStore == null)
                throw new Exception("Secure Element support not available");
            if (!keyStore.containsAlias(ALIAS))
                throw new Exception("key pair not found");
            keyStore.deleteEntry(ALIAS);
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    /**
     * Depth-first topological sort over the map in appContext, which maps each key to an ArrayList
     * of the keys it depends on. tempList holds the keys on the current recursion path and outList
     * holds the finished order, so a key is appended only after all its dependencies. Example:
     * with A→[B] and B→[C], visiting A appends C, B, A. If C also listed A, reaching A while it is
     * still in tempList throws.
     */
    public void visitDependency(Object key, ArrayList outList, HashSet tempList) {
        // Keys that are already finished are skipped, so a shared dependency is emitted once.
        if (outList.contains(key))
            return;


        if (tempList.contains(key))
            throw new RuntimeException("This graph contains cyclic dependencies");

        tempList.add(key);
        ArrayList dependencies = (ArrayList) ((SimpleArrayMap) appContext).getOrDefault(key, null);
        if (dependencies != null) {
            for (int i = 0, length = dependencies.size(); i < length; ++i)
                visitDependency(dependencies.get(i), outList, tempList);
        }

        // The key leaves the path before it is appended, so a later sibling that reaches it again
        // finds it in outList and is not mistaken for a cycle.
        tempList.remove(key);
        outList.add(key);
    }

    /**
     * Generates a 2048-bit RSA pair under the given alias. The guards run in order: store present,
     * then protection requested without usable biometrics, then alias already taken. Each guard
     * throws before anything is written. API 23+ uses KeyGenParameterSpec; older releases use
     * KeyPairGeneratorSpec with a one-year self-signed certificate. After generation, the enrolled
     * fingerprint list is saved to preferences.
     */
    public void createKeyPair(String ALIAS, boolean addProtectionPin) throws Exception {
        KeyStore keyStore = (KeyStore) this.keyStore;
        if (keyStore == null) {
            throw new Exception("Secure Element support not available");
        } else if (addProtectionPin && !isBiometricAvailable(false)) {
            throw new Exception("Protection PIN not enabled");
        } else if (keyStore.containsAlias(ALIAS)) {
            throw new Exception("alias name already present");
        } else {

            String privateKeyAlgorithm = "RSA";

            SnorkelOTP appContext = (SnorkelOTP) this.appContext;

            KeyPairGenerator keyPairGenerator;
            // Naming the provider makes generateKeyPair create the pair inside the key store and
            // store it under the alias as a side effect.
            keyPairGenerator = KeyPairGenerator.getInstance(privateKeyAlgorithm, "AndroidKeyStore");

            if (keyPairGenerator == null)
                throw new Exception("key algorithm not supported");

            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                final KeyGenParameterSpec.Builder keyBuilder = KeyGenApi23.newBuilder(ALIAS);

                // These digests and paddings fix which transformations the key accepts later.
                // createSignature builds names like SHA256withRSA, so its hash argument must match
                // one of the digests listed here.
                KeyGenApi23.setDigests(keyBuilder, new String[]{
                        KeyProperties.DIGEST_SHA1, KeyProperties.DIGEST_SHA256,
                        KeyProperties.DIGEST_SHA512, KeyProperties.DIGEST_NONE});

                KeyGenApi23.setEncryptionPaddings(keyBuilder, new String[]{
                        KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1,
                        KeyProperties.ENCRYPTION_PADDING_NONE});

                KeyGenApi23.allowUnrandomizedEncryption(keyBuilder);

                KeyGenApi23.setSignaturePaddings(keyBuilder, new String[]{
                        KeyProperties.SIGNATURE_PADDING_RSA_PKCS1});

                KeyGenApi23.setKeySize2048(keyBuilder);


                // The guard above has already thrown if protection was requested without usable
                // biometrics. Without a request, the key is generated so it can be used without
                // user authentication.
                if (addProtectionPin && isBiometricAvailable(false))
                    KeyGenApi23.requireUserAuthentication(keyBuilder);
                else {
                    KeyGenApi23.skipUserAuthentication(keyBuilder);
                    // The API 24 helper sits behind its own check so it is never reached on API
                    // 23.
                    if (Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M)
                        KeyGenApi24.keepAfterBiometricEnrollment(keyBuilder);
                }

                keyPairGenerator.initialize(keyBuilder.build());
                keyPairGenerator.generateKeyPair();
            } else {
                KeyPairGeneratorSpec.Builder builder = new KeyPairGeneratorSpec.Builder(appContext.getApplicationContext());
                builder.setAlias(ALIAS);
                builder.setKeyType(privateKeyAlgorithm);
                // The legacy spec needs a subject, serial and validity window for its self-signed
                // certificate. getKeyAlgorithm and getPublicKey2 later read the key through that
                // certificate.
                builder.setSubject(new X500Principal("CN=SecureElement,O=ExampleCorp, C=IN"));
                builder.setSerialNumber(BigInteger.ONE);

                // The same Calendar is read as the start date and then moved one year forward, so
                // validity runs from now to the same instant a year later.
                Calendar start = Calendar.getInstance();
                builder.setStartDate(start.getTime());
                start.add(Calendar.YEAR, 1);
                builder.setEndDate(start.getTime());

                builder.setKeySize(2048);

                // The legacy spec has no per-use authentication setting, so a protection request
                // maps to setEncryptionRequired here.
                if (addProtectionPin && isBiometricAvailable(false))
                    builder.setEncryptionRequired();

                keyPairGenerator.initialize(builder.build());
                keyPairGenerator.generateKeyPair();
            }

            //backup fingerprintID
            try {
                // Runs only after generation succeeded. The catch below fetches the message and
                // drops it, so a failure in this backup never reports the created key as failed.
                String fpID = getEnrolledFingerprintIds(appContext);
                if (fpID != null) {
                    int MODE_PRIVATE = 0;
                    String PREF_FILE_NAME = "fingerprint_details";
                    SharedPreferences sharedPreferences = appContext.getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
                    SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
                    String KEY_FINGERPRINT_ID = "fingerprintID";
                    // Removing and then putting in the same editor leaves only the new value;
                    // commit writes synchronously.
                    prefsEditor.remove(KEY_FINGERPRINT_ID);
                    prefsEditor.putString(KEY_FINGERPRINT_ID, fpID);
                    prefsEditor.commit();
                }
            } catch (Exception e) {
                e.getMessage();
            }
        }
    }

    /**
     * Calls FingerprintManager's getEnrolledFingerprints by reflection and strips the brackets
     * from the list's text, so a list printing as [x, y] becomes x, y. Returns null below API 23,
     * when the result is null, or on any reflective failure.
     */
    public static String getEnrolledFingerprintIds(SnorkelOTP LaunchActivity) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                FingerprintManager fpMgr = (FingerprintManager) LaunchActivity.getSystemService(Context.FINGERPRINT_SERVICE);
                java.lang.reflect.Method sdk_method = FingerprintManager.class.getDeclaredMethod("getEnrolledFingerprints");
                java.lang.Object prev_state = sdk_method.invoke(fpMgr);
                if (prev_state != null) {
                    return prev_state.toString().replace("[", "").replace("]", "");
                }
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Finds the wrapper for mode in the list held in fpMgr, comparing by identity and skipping
     * null slots. If none matches, it creates one bound to the context in appContext and appends
     * it, so each mode keeps one wrapper for the life of this instance.
     */
    public final SupportActionModeWrapper getOrCreateEntry(i.SupportActionMode mode) {
        ArrayList<SupportActionModeWrapper> entries = (ArrayList<SupportActionModeWrapper>) this.fpMgr;

        for (int i = 0, length = entries.size(); i < length; ++i) {
            SupportActionModeWrapper entry = entries.get(i);
            if (entry != null && entry.mode == mode)
                return entry;
        }

        SupportActionModeWrapper entry = new SupportActionModeWrapper((Context) this.appContext, mode);
        entries.add(entry);

        return entry;
    }

    /**
     * Serializes the map in appContext once and caches the text in fpMgr. Later calls return the
     * cached string even if the map has changed since. Write failures surface as unchecked
     * exceptions.
     */
    public String toJSON() {
        if ((String) this.fpMgr == null)
        {
            Map map = (Map) this.appContext;
            StringWriter stringOut = new StringWriter();
            try {
                d1.JsonMapWriter.write(map, stringOut);
                this.fpMgr = stringOut.toString();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        return (String) this.fpMgr;
    }

    /**
     * Returns a Signature already initialized with the alias's private key, choosing ECDSA or RSA
     * from the key's reported algorithm. The hash name is prefixed directly, so SHA256 on an RSA
     * key gives SHA256withRSA. The caller still feeds data with update and calls sign.
     */
    public Signature createSignature(String ALIAS, String HASH_ALGORITHM) throws Exception {
        try {
            KeyStore keyStore = (KeyStore) this.keyStore;
            if (keyStore == null) {
                throw new Exception("Secure Element support not available");
            } else if (!keyStore.containsAlias(ALIAS)) {
                throw new Exception("key pair not found");
            } else {
                String KEY_ALGO_EC = "EC";
                Signature rsaSIG;
                if (getKeyAlgorithm(ALIAS).compareTo(KEY_ALGO_EC) == 0) {
                    rsaSIG = Signature.getInstance(HASH_ALGORITHM.concat("withECDSA"));
                } else {
                    rsaSIG = Signature.getInstance(HASH_ALGORITHM.concat("withRSA"));
                }
                rsaSIG.initSign(getPrivateKey2(ALIAS));
                return rsaSIG;
            }
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    /**
     * Reads appContext as a string map, so an absent key returns null.
     */
    public String getString(String key) {
        return ((Map<String, String>) appContext).get(key);
    }

    /**
     * Prefers the algorithm of the certificate's public key and falls back to the key entry when
     * the alias has no certificate. Keys from createKeyPair report RSA.
     */
    public String getKeyAlgorithm(String ALIAS) throws Exception {
        KeyStore keyStore = (KeyStore) this.keyStore;
        try {
            if (keyStore == null) {
                throw new Exception("Secure Element support not available");
            } else if (!keyStore.containsAlias(ALIAS)) {
                throw new Exception("key pair not found");
            } else if (keyStore.getCertificate(ALIAS) != null) {
                return keyStore.getCertificate(ALIAS).getPublicKey().getAlgorithm();
            } else {
                Key key = keyStore.getKey(ALIAS, null);
                return key.getAlgorithm();
            }
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    /**
     * The cast assumes the alias holds a key pair. Any other entry type fails with a
     * ClassCastException, which is wrapped in the outer Exception.
     */
    public PrivateKey getPrivateKey2(String ALIAS) throws Exception {
        KeyStore keyStore = (KeyStore) this.keyStore;
        try {
            if (keyStore == null) {
                throw new Exception("Secure Element support not available");
            } else if (!keyStore.containsAlias(ALIAS)) {
                throw new Exception("key pair not found");
            } else {
                KeyStore.PrivateKeyEntry privateKeyEntry;
                privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(ALIAS, null);
                return privateKeyEntry.getPrivateKey();
            }
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    /**
     * Takes the certificate's public key as X.509 bytes and rebuilds it through an EC or RSA
     * KeyFactory. The result is a plain public key object made from the same encoding. An alias
     * without a certificate fails when cert is dereferenced, and that error is wrapped.
     */
    public PublicKey getPublicKey2(String ALIAS) throws Exception {
        KeyStore keyStore = (KeyStore) this.keyStore;
        try {
            if (keyStore == null) {
                throw new Exception("Secure Element support not available");
            } else if (!keyStore.containsAlias(ALIAS)) {
                throw new Exception("key pair not found");
            } else {
                String KEY_ALLGO_RSA = "RSA";
                String KEY_ALGO_EC = "EC";
                Certificate cert = keyStore.getCertificate(ALIAS);
                java.security.PublicKey publicKey = cert.getPublicKey();
                X509EncodedKeySpec x509spec = new X509EncodedKeySpec(publicKey.getEncoded());

                java.security.KeyFactory factory;
                if (getKeyAlgorithm(ALIAS).compareTo(KEY_ALGO_EC) == 0) {
                    factory = java.security.KeyFactory.getInstance(KEY_ALGO_EC);
                } else {
                    factory = java.security.KeyFactory.getInstance(KEY_ALLGO_RSA);
                }

                return factory.generatePublic(x509spec);
            }
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    /**
     * With checkHardwareOnly it reports whether the hardware exists; otherwise it reports whether
     * the hardware is present with enrolled data. Whenever the biometric service exists (API 29+),
     * it alone decides, and any exception from it gives false. Otherwise the fingerprint service
     * is asked, and its errors leave false.
     */
    public boolean isBiometricAvailable(boolean checkHardwareOnly) {
        boolean returnVal = false;
        try {
            BiometricManager bioMgr = (BiometricManager) this.bioMgr;
            if (bioMgr != null) {
                if (checkHardwareOnly) {
                    // Any status other than no-hardware counts as present, even when nothing is
                    // enrolled.
                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
                        returnVal = bioMgr.canAuthenticate() != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE;
                } else {
                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
                        returnVal = bioMgr.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
                }
                return returnVal;
            }
        } catch (Exception e) {
            return false;
        }

        try {
            FingerprintManager fpMgr = (FingerprintManager) this.fpMgr;
            if (fpMgr != null) {
                if (checkHardwareOnly) {
                    returnVal = fpMgr.isHardwareDetected();
                } else {
                    returnVal = fpMgr.isHardwareDetected() && fpMgr.hasEnrolledFingerprints();
                }
            }
        } catch (Exception e) {
            // treated as not available
        }
        return returnVal;
    }

    /**
     * Copies the store's alias enumeration into a list and tests membership. The method never
     * throws; every failure returns false.
     */
    public boolean hasAlias(String ALIAS) {
        try {
            KeyStore keyStore = (KeyStore) this.keyStore;
            ArrayList<String> aliases = null;
            if (keyStore != null) {
                ArrayList<String> aliasList = new ArrayList<>();
                try {
                    Enumeration<String> allAliases = keyStore.aliases();
                    while (allAliases.hasMoreElements())
                        aliasList.add(allAliases.nextElement());
                    aliases = aliasList;
                } catch (Exception e) {
                    // aliases stays null and the lookup below fails
                }
            }
            return aliases.contains(ALIAS);
        } catch (Exception e) {
            // no key store or alias listing failed
        }
        return false;
    }

    /**
     * Keeps a Signature in the keyStore slot with the others null, so the key methods fail at
     * their KeyStore cast on this instance.
     */
    public SecureElementManager(Signature signature) {
        this.keyStore = signature;
        fpMgr = null;
        bioMgr = null;
        appContext = null;
    }

    /**
     * Keeps a Cipher in the appContext slot; every other slot is null.
     */
    public SecureElementManager(Cipher cipher) {
        keyStore = null;
        this.fpMgr = null;
        bioMgr = null;
        appContext = cipher;
    }

    /**
     * Keeps a Mac in the fpMgr slot; every other slot is null.
     */
    public SecureElementManager(Mac mac) {
        keyStore = null;
        fpMgr = mac;
        this.bioMgr = null;
        appContext = null;
    }

    /**
     * Forwards a menu-item click to the callback held in keyStore. It passes the shared wrapper
     * for mode and a new item wrapper on each call. appContext must hold a Context.
     */
    public boolean handleActionItemClicked(i.SupportActionMode mode, MenuItem item) {
        SupportActionModeWrapper entry = this.getOrCreateEntry(mode);
        MenuItemWrapperICS menu = new MenuItemWrapperICS((Context) this.appContext, (D.SupportMenuItem) item);
        return ((ActionMode.Callback) keyStore).onActionItemClicked(entry, menu);
    }

    /**
     * Forwards action-mode creation, caching one menu wrapper per menu in the map held in bioMgr.
     * Repeated calls for the same menu hand the callback the same Menu object.
     */
    public boolean createActionMode(i.SupportActionMode mode, SupportMenu menu) {
        SupportActionModeWrapper entry = this.getOrCreateEntry(mode);
        SimpleArrayMap menuMap = (SimpleArrayMap) this.bioMgr;
        Menu menuImpl = (Menu) menuMap.getOrDefault(menu, null);
        if (menuImpl == null) {
            menuImpl = new MenuWrapperICS((Context) this.appContext, menu);
            menuMap.put(menu, menuImpl);
        }

        return ((ActionMode.Callback) keyStore).onCreateActionMode(entry, menuImpl);
    }

    /**
     * Leaves every slot null, so the public fields must be set before any method that reads them
     * is called.
     */
    public SecureElementManager() {
    }
}
