/*
 * Keeps OTP profiles and password state in one JSON document in the private file profileinfo.json,
 * loaded at construction and rewritten whole by save after each change. Each profile's settings
 * and seed are encrypted, with a digest of them stored beside as "hash". The encryption uses the
 * user's password through AppStateChecker or, once the store is key-store protected, the RSA pair
 * under the alias otl_tee_encryption_key. decryptSeed is the central read path for generateOtp,
 * seedChecksum, changePassword, migrateToKeyStore and verifyPassword. The isteeprotected flag, the
 * passhash entry and an encrypted failure counter decide how verifyPassword checks a password.
 */
package androidx.activity.result;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;
import android.widget.Toast;

import auth.AuthCallback;
import hashing.HashEngine;
import hashing.HashUtil;
import app.motp.client.AppStateChecker;
import app.motp.client.KipClient;
import app.secure.SecureElementManager;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import otl.snkl.SnorkelOTP.SnorkelOTP;

public final class OtpStore {

    /**
     * Holds a SecureElementManager when built from SnorkelOTP; ensureKeyStoreKey treats null as
     * having no key store.
     */
    public Object secureElement;
    /**
     * Size of the profile array, set by load and addProfile and lowered by removeProfile.
     * decryptSeed and the re-encryption loops use it as their bound.
     */
    public int profileCount;
    /**
     * The parsed JSONObject once load or addProfile has run, or null when no file could be parsed.
     * Most methods then throw inside their try and fall back to their default result.
     */
    public Object config;
    /**
     * The SnorkelOTP activity, used as the Context for file access, messages and AppStateChecker.
     */
    public final Object host;

    /**
     * Stores its arguments as given: the request in secureElement, the string in host, the int in
     * profileCount and the callback in config. Methods here cast those fields to
     * SecureElementManager, SnorkelOTP and JSONObject, so calling them on an object built this way
     * throws ClassCastException.
     */
    public OtpStore(BiometricRequest request, String encryptedStore, int profileAlias, AuthCallback callback) {
        this.secureElement = request;
        host = encryptedStore;
        profileCount = profileAlias;
        config = callback;
    }

    public OtpStore(SnorkelOTP otpActivity) {
        config = null;
        profileCount = 0;
        secureElement = null;
        host = otpActivity;
        try {
            // load runs first so that config exists before any key work. If SecureElementManager
            // throws, secureElement stays null and ensureKeyStoreKey then reports no key store.
            load(otpActivity);
            secureElement = new SecureElementManager(otpActivity);
        } catch (Exception e) {
            System.out.print(e.getMessage());
        }
    }

    /**
     * Returns the new profile's index, or -1 when anything in the try throws.
     */
    public int addProfile(byte[] seed, String key, KipClient kipClient) {
        SnorkelOTP otpActivity = (SnorkelOTP) host;


        try {

            // Replaces the loaded configuration with a fresh object, so the file saved below holds
            // only this profile; profileCount becomes 1 and the method returns 0. passfailcount is
            // left empty here, and register writes the real counter right after.
            config = new JSONObject();
            String deviceImei = "";
            try {
                // ANDROID_ID is stored under the key imei; if reading it fails, the value stays
                // empty.
                deviceImei = Settings.Secure.getString(otpActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception ex) {
                System.out.print(ex.getMessage());
            }

            ((JSONObject) config).put("imei", deviceImei);
            ((JSONObject) config).put("passfailcount", "");

            // isteeprotected has to be in config before the seed-key choice and encryptProfile
            // below read it.
            if (ensureKeyStoreKey()) {

                ((JSONObject) config).put("isteeprotected", true);

                // key must be non-null here, or getBytes throws and -1 is returned. If
                // privateKeyEncrypt gives null, passhash is left out and checkPasswordHash later
                // returns false.
                byte[] hashe = key.getBytes(Charset.forName("UTF-8"));
                hashe = HashUtil.digest(hashe);

                byte[] encrypted = privateKeyEncrypt(hashe);

                if (encrypted != null)
                    ((JSONObject) config).put("passhash", Base64.encodeToString(encrypted, Base64.NO_WRAP));

            }

            JSONObject otpobject = new JSONObject();

            otpobject.put("otpFormat", kipClient.OTPFormat);
            otpobject.put("otpLength", kipClient.OTPLength);
            otpobject.put("hashAlgo", kipClient.HASHAlgorithm);
            otpobject.put("otpMode", kipClient.OTPMode);
            otpobject.put("timeStep", kipClient.TimeStep);
            otpobject.put("serverTime", kipClient.ServerTime);
            otpobject.put("event", 0);

            // Without a usable password the seed is encrypted with the fixed key
            String seedKey = key;
            if (isKeyStoreProtected() || key == null)
                seedKey = "SEED_KEY_PLACEHOLDER";


            // This is the seed's inner AppStateChecker layer. encryptProfile then wraps the whole
            // settings JSON, seed included, in the outer layer.
            byte[] encseed = seedKey.getBytes(Charset.forName("UTF-8"));
            encseed = AppStateChecker.encrypt(otpActivity, encseed, seed);

            otpobject.put("seed", Base64.encodeToString(encseed, Base64.NO_WRAP));

            JSONObject profileobj = new JSONObject();

            // Both times are stored as strings of milliseconds since the epoch.
            long currenttimeinmillis = (new Date()).getTime();

            profileobj.put("lastactivity", String.valueOf(currenttimeinmillis));
            profileobj.put("regtime", String.valueOf((new Date()).getTime()));

            profileobj.put("name", kipClient.userName);
            profileobj.put("credential", kipClient.UserID);
            profileobj.put("appname", kipClient.svcID);

            // Fills the info and hash fields of profileobj. This uses RSA when isteeprotected is
            // now true or key is null, and the password otherwise.
            encryptProfile(otpobject.toString(), key, profileobj);

            if (!((JSONObject) config).has("profile")) {

                JSONArray jsonArray = new JSONArray();
                jsonArray.put(profileobj);
                ((JSONObject) config).put("profile", jsonArray);

            } else
                ((JSONObject) config).getJSONArray("profile").put(profileobj);

            save(otpActivity);

            profileCount = ((JSONObject) config).getJSONArray("profile").length();

            ((JSONObject) config).getJSONArray("profile");


            return profileCount - 1;

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return -1;
    }

    /**
     * Under key store protection only passhash changes, because profiles are sealed with the RSA
     * key rather than the password. Otherwise every profile is re-encrypted from oldPass to
     * newPass, and each one is saved as it goes. Any exception ends the method silently and skips
     * the success message.
     */
    public void changePassword(String oldPass, String newPass) {
        boolean isTeeProtected = isKeyStoreProtected();

        SnorkelOTP otpActivity = (SnorkelOTP) host;

        try {

            if (isTeeProtected) {

                byte[] hashe = newPass.getBytes(Charset.forName("UTF-8"));
                hashe = HashUtil.digest(hashe);
                byte[] encrypted = privateKeyEncrypt(hashe);

                if (encrypted != null) {
                    ((JSONObject) config).remove("passhash");
                    ((JSONObject) config).put("passhash", Base64.encodeToString(encrypted, Base64.NO_WRAP));
                }

                save(otpActivity);

            } else {

                for (int i = 0; i < profileCount; i++) {
                    byte[] seed = decryptSeed(oldPass, i);

                    changeProfilePassword(seed, oldPass, newPass, i);

                }
            }

            AppStateChecker.showMessage(otpActivity, "Password changed successfully");

        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds the seed's inner layer from the plain seed with newpass. It then opens info with
     * currentpass to swap in the new seed field, seals it again under newpass and saves. Does
     * nothing under key store protection, and rethrows failures after printing them.
     */
    public void changeProfilePassword(byte[] seed, String currentpass, String newpass, int index) throws Exception {


        SnorkelOTP otpActivity = (SnorkelOTP) host;


        try {

            if (isKeyStoreProtected())
                return;


            byte[] temp = newpass.getBytes(Charset.forName("UTF-8"));
            byte[] encseed = AppStateChecker.encrypt(otpActivity, temp, seed);

            String compiledseed = Base64.encodeToString(encseed, Base64.NO_WRAP);


            JSONObject profileobject = ((JSONObject) config).getJSONArray("profile").getJSONObject(index);


            byte[] info = Base64.decode(profileobject.getString("info"), Base64.DEFAULT);

            byte[] passencr = currentpass.getBytes(Charset.forName("UTF-8"));
            byte[] encoded = AppStateChecker.decrypt(otpActivity, passencr, info);

            String json1 = new String(encoded, StandardCharsets.UTF_8);

            JSONObject seedobject = new JSONObject(json1);

            seedobject.remove("seed");

            seedobject.put("seed", compiledseed);


            json1 = seedobject.toString();

            encryptProfile(json1, newpass, profileobject);

            ((JSONObject) config).getJSONArray("profile").put(index, profileobject);


            save(otpActivity);


        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }


    // Moves password-protected profiles to key store protection, once
    public void migrateToKeyStore(String key) {

        boolean teeAvailable;
        try {

            // A flag that is present, whether true or false, means migration was already decided.
            if (((JSONObject) config).has("isteeprotected"))
                return;

            teeAvailable = ensureKeyStoreKey();

        } catch (Exception e) {
            System.out.print(e.getMessage());
            return;
        }

        SnorkelOTP otpActivity = (SnorkelOTP) host;
        try {

            // Recording false means later calls return at the check above and never try again.
            if (!teeAvailable) {
                ((JSONObject) config).put("isteeprotected", false);
                save(otpActivity);
                return;
            }

            // For each profile: open it with the password, rebuild the seed's inner layer with the
            // fixed seed key, then reseal info and hash with the RSA key.
            for (int i = 0; i < profileCount; i++) {
                byte[] seed = decryptSeed(key, i);


                String compiledseed;
                byte[] encseed;

                JSONObject profileobject = ((JSONObject) config).getJSONArray("profile").getJSONObject(i);

                encseed = "SEED_KEY_PLACEHOLDER".getBytes(Charset.forName("UTF-8"));
                encseed = AppStateChecker.encrypt(otpActivity, encseed, seed);
                compiledseed = Base64.encodeToString(encseed, Base64.NO_WRAP);


                byte[] info = Base64.decode(profileobject.getString("info"), Base64.DEFAULT);

                byte[] passencr = key.getBytes(Charset.forName("UTF-8"));
                byte[] encoded = AppStateChecker.decrypt(otpActivity, passencr, info);

                String json1 = new String(encoded, StandardCharsets.UTF_8);

                JSONObject seedobject = new JSONObject(json1);

                seedobject.remove("seed");

                seedobject.put("seed", compiledseed);


                json1 = seedobject.toString();


                // Passing null forces encryptProfile onto the RSA path, because isteeprotected is
                // not yet true at this point.
                encryptProfile(json1, null, profileobject);

                ((JSONObject) config).getJSONArray("profile").put(i, profileobject);


                // passhash is recomputed from the same password on every pass, so each save inside
                // the loop already carries it.
                byte[] hashe = key.getBytes(Charset.forName("UTF-8"));
                hashe = HashUtil.digest(hashe);
                byte[] encrypted = privateKeyEncrypt(hashe);

                if (encrypted != null) {
                    ((JSONObject) config).remove("passhash");
                    ((JSONObject) config).put("passhash", Base64.encodeToString(encrypted, Base64.NO_WRAP));
                }


                save(otpActivity);

            }

            ((JSONObject) config).put("isteeprotected", true);

            // The flag is set only after every profile is converted. If the loop throws, the flag
            // stays absent and the next successful verifyPassword runs migration again.
            save(otpActivity);

        } catch (Exception e) {
            System.out.print(e.getMessage());
        }
    }


    /**
     * Null or empty values leave that field unchanged. A bad index or a missing config throws
     * inside the try, and the method returns without saving.
     */
    public void updateProfileTimes(String lastactivity, String regtime, int index) {

        try {
            JSONObject profileobject = ((JSONObject) config).getJSONArray("profile").getJSONObject(index);
            if (profileobject == null)
                return;

            if (lastactivity != null && lastactivity.length() > 0) {
                if (((JSONObject) config).getJSONArray("profile").getJSONObject(index).has("lastactivity"))
                    ((JSONObject) config).getJSONArray("profile").getJSONObject(index).remove("lastactivity");
                ((JSONObject) config).getJSONArray("profile").getJSONObject(index).put("lastactivity", lastactivity);
            }

            if (regtime != null && regtime.length() > 0) {
                if (((JSONObject) config).getJSONArray("profile").getJSONObject(index).has("regtime"))
                    ((JSONObject) config).getJSONArray("profile").getJSONObject(index).remove("regtime");
                ((JSONObject) config).getJSONArray("profile").getJSONObject(index).put("regtime", regtime);
            }

            save(((SnorkelOTP) host));
        } catch (Exception ex) {
        }
    }


    /**
     * Builds an OCRA suite string from the profile's settings and a time counter, then lets
     * AppStateChecker.generateOcra compute the code. For example, hashAlgo SHA1, otpLength 8 and
     * timeStep 60S give OCRA-1:HOTP-SHA1-8:T60S. Only JSONException is caught (returning null), so
     * runtime exceptions reach the caller.
     */
    public String generateOtp(String key, int index) {

        String selectedstring;
        try {

            byte[] seed = decryptSeed(key, index);
            String otpformat;
            String hashtype;
            String digit;
            // This default is used when the profile has no timeStep or cannot be read.
            String timestep = "30S";

            // Decrypts the same info block a second time; a null result leads to the default suite
            // below.
            JSONObject profileobject = readProfileInfo(key, index);

            if (profileobject != null) {
                if (profileobject.has("hashAlgo"))
                    hashtype = "OCRA-1:HOTP-" + profileobject.getString("hashAlgo");
                else
                    hashtype = "OCRA-1:HOTP-SHA256";

                if (profileobject.has("otpLength"))
                    digit = "-" + profileobject.getString("otpLength") + ":";
                else
                    digit = "-6:";

                if (profileobject.has("timeStep"))
                    timestep = profileobject.getString("timeStep");

                otpformat = hashtype + digit + "T" + timestep;
            } else
                otpformat = "OCRA-1:HOTP-SHA256-6:T30S";

            int timestepinseconds;

            try {

                // A suffix of S means seconds and M means minutes, so 30S gives 30 and 2M gives
                // 120. Any other suffix, or a parse failure, gives 30.
                char lastChar = timestep.charAt(timestep.length() - 1);
                String firstpartofstring = timestep.substring(0, timestep.length() - 1);

                if (lastChar == 'S')
                    timestepinseconds = Integer.parseInt(firstpartofstring);
                else if (lastChar == 'M')
                    timestepinseconds = 60 * Integer.parseInt(firstpartofstring);
                else
                    timestepinseconds = 30;

            } catch (Exception ex) {
                timestepinseconds = 30;
            }

            Calendar cal = Calendar.getInstance();
            Date now = cal.getTime();
            long curdate = now.getTime();

            // Seconds to add to the local clock, written by storeTimeDrift; when the entry is
            // absent, optLong gives 0.
            long timedrift = ((JSONObject) config).optLong("timedrift");
            curdate = curdate / 1000L;
            curdate += timedrift;

            // The counter is whole steps since the epoch: 3600 s with 0 drift over a 30 s step
            // gives 120, passed on as hex 78. A step of 0S makes this division throw
            // ArithmeticException, which is not caught here.
            curdate = curdate / timestepinseconds;

            String counter = Long.toHexString(curdate);
            selectedstring = AppStateChecker.generateOcra(otpformat, seed, null, counter);


        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return selectedstring;
    }

    // Returns a 32-bit FNV-style checksum of the profile's seed


    public String seedChecksum(String key, int index) {

        try {

            byte[] seed = decryptSeed(key, index);

            long digest;

            // decryptSeed reports every failure as null, so an unreadable seed gives -1001 here
            // rather than Invalid.
            if (seed != null && seed.length != 0) {
                long fnv_prime = 16777619L;
                long hash = 0;

                // Starts from 0 and, for each byte, multiplies and then XORs the unsigned byte,
                // masking to 32 bits every round. For seed {1, 2}: 0 times p XOR 1 gives 1, then 1
                // times 16777619 XOR 2 gives 16777617.
                for (int j = 0; j < seed.length; j++) {
                    hash *= fnv_prime;
                    hash ^= (seed[j] & 0xff);

                    hash = hash & 0xFFFFFFFFL;


                }
                digest = hash;
            } else {
                digest = -1001L;
            }

            return "" + digest;


        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "Invalid";
    }

    // this method returns the failed attempts
    public int failedAttempts() {
        // A missing configuration and any failure below both return 6, which verifyPassword treats
        // as blocked. Only an absent passfailcount entry gives 0.
        SnorkelOTP otpActivity = (SnorkelOTP) host;
        try {
            if (config == null)
                return 6;

            byte[] tempseed = null;
            if (((JSONObject) config).has("passfailcount"))
                tempseed = Base64.decode(((JSONObject) config).getString("passfailcount"), Base64.DEFAULT);

            if (tempseed == null)
                return 0;

            // Must match the key used in storeFailedAttempts, or the counter cannot be read back.
            String androidString = "FAIL_COUNT_KEY_PLACEHOLDER";
            byte[] encoded_text = androidString.getBytes(Charset.forName("UTF-8"));
            byte[] decoded = AppStateChecker.decrypt(otpActivity, encoded_text, tempseed);

            // The count is stored little-endian in bytes 19 to 22
            int first = decoded[(int) 22] & 0xff;
            int second = decoded[(int) 21] & 0xff;
            int third = decoded[(int) 20] & 0xff;
            int four = decoded[(int) 19] & 0xff;
            int failattempts = ((four) | (third << 8) | (second << 16) | (first << 24));

            return failattempts;
        } catch (Exception ex) {
            AppStateChecker.showMessage(otpActivity, "Configuration file corrupted");
        }
        return 6;
    }


    /**
     * Returns the Base64-decoded protectionPIN entry. It returns null when the entry is absent,
     * config is null or decoding throws.
     */
    public byte[] protectionPin() {
        try {
            if (((JSONObject) config).has("protectionPIN")) {
                String temp = ((JSONObject) config).getString("protectionPIN");
                byte[] decoded = Base64.decode(temp, Base64.DEFAULT);
                return decoded;
            }

        } catch (Exception ex) {
            ex.getMessage();
        }

        return null;
    }

    /**
     * Opens a profile with pass, or with the RSA private key when the store is key-store protected
     * or pass is null. It checks the decrypted settings against the stored hash and returns the
     * seed without its inner layer. Any mismatch or exception gives null, which verifyPassword
     * counts as a wrong password.
     */
    public byte[] decryptSeed(String pass, int index) {
        JSONObject profileobject;
        byte[] info;
        byte[] hash;
        boolean isTeeProtected;

        try {
            // A negative index stops here; an index at or past the end of the array throws in
            // getJSONObject and also ends in null.
            if (index < 0 || index > profileCount) {
                return null;
            }

            profileobject = ((JSONObject) config).getJSONArray("profile").getJSONObject(index);
            info = Base64.decode(profileobject.getString("info"), Base64.DEFAULT);
            hash = Base64.decode(profileobject.getString("hash"), Base64.DEFAULT);

            if (hash == null || info == null)
                return null;

            isTeeProtected = isKeyStoreProtected();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

        SnorkelOTP otpActivity = (SnorkelOTP) host;

        try {
            byte[] decoded;
            byte[] hashout;

            if (isTeeProtected || pass == null) {
                decoded = privateKeyDecrypt(info);
                hashout = privateKeyDecrypt(hash);
            } else {
                decoded = AppStateChecker.decrypt(otpActivity, pass.getBytes(Charset.forName("UTF-8")), info);
                hashout = AppStateChecker.decrypt(otpActivity, pass.getBytes(Charset.forName("UTF-8")), hash);
            }

            String hashstring;
            byte[] profileseed;

            if (hashout.length == 20) {
                // A 20-byte hash is the older format: verify it, then store the current hash in its place
                if (ByteBuffer.wrap((new HashEngine()).digest(decoded)).compareTo(ByteBuffer.wrap(hashout)) != 0) {
                    return null;
                }

                hashstring = new String(decoded, StandardCharsets.UTF_8);
                profileseed = Base64.decode(new JSONObject(hashstring).getString("seed"), Base64.DEFAULT);

                if (isKeyStoreProtected()) {
                    byte[] encoded_text = "SEED_KEY_PLACEHOLDER".getBytes(Charset.forName("UTF-8"));
                    profileseed = AppStateChecker.decrypt(otpActivity, encoded_text, profileseed);
                } else
                    profileseed = AppStateChecker.decrypt(otpActivity, pass.getBytes(Charset.forName("UTF-8")), profileseed);

                byte[] hh = HashUtil.digest(decoded);
                byte[] encr;

                // The new hash is sealed the same way as info, so the branch choice must stay in
                // step with encryptProfile.
                if (isKeyStoreProtected() || pass == null) {
                    encr = publicKeyEncrypt(hh);
                } else {
                    encr = AppStateChecker.encrypt(otpActivity, pass.getBytes(Charset.forName("UTF-8")), hh);
                }


                if (profileobject.has("hash"))
                    profileobject.remove("hash");

                profileobject.put("hash", Base64.encodeToString(encr, Base64.NO_WRAP));


                ((JSONObject) config).getJSONArray("profile").put(index, profileobject);


                save(otpActivity);

                return profileseed;
            }

            // In the current format, the HashUtil digest of the decrypted settings must equal the
            // stored digest exactly.
            if (ByteBuffer.wrap(HashUtil.digest(decoded)).compareTo(ByteBuffer.wrap(hashout)) != 0)
                return null;

            hashstring = new String(decoded, StandardCharsets.UTF_8);
            profileseed = Base64.decode(new JSONObject(hashstring).getString("seed"), Base64.DEFAULT);

            // The seed's inner layer uses the fixed seed key under key store protection and the
            // password otherwise, matching addProfile and migrateToKeyStore.
            if (isKeyStoreProtected()) {
                byte[] encoded_text = "SEED_KEY_PLACEHOLDER".getBytes(Charset.forName("UTF-8"));
                return AppStateChecker.decrypt(otpActivity, encoded_text, profileseed);
            }
            return AppStateChecker.decrypt(otpActivity, pass.getBytes(Charset.forName("UTF-8")), profileseed);

        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

    }

    /**
     * Decrypts a profile's info block the same way decryptSeed does but skips the hash check. Any
     * failure, including a wrong password, gives null.
     */
    public JSONObject readProfileInfo(String password, int index) {


        try {
            JSONObject profileobject;
            JSONObject jsonObject;

            ((JSONObject) config).getJSONArray("profile");


            profileobject = ((JSONObject) config).getJSONArray("profile").getJSONObject(index);
            byte[] info = Base64.decode(profileobject.getString("info"), Base64.DEFAULT);

            byte[] decoded;

            SnorkelOTP otpActivity = (SnorkelOTP) host;

            if (isKeyStoreProtected() || password == null)
                decoded = privateKeyDecrypt(info);
            else
                decoded = AppStateChecker.decrypt(otpActivity, password.getBytes(Charset.forName("UTF-8")), info);

            String hashstring = new String(decoded, StandardCharsets.UTF_8);

            jsonObject = new JSONObject(hashstring);

            return jsonObject;


        } catch (Exception ex) {
        }

        return null;
    }

    /**
     * Returns 0 when accepted, 1 to 5 for the new failure count, -1 for an out-of-range stored
     * count or an unexpected error, and -2022 when blocked. A null key skips the counting and
     * tries profile 0 with the RSA key.
     */
    public int verifyPassword(String key) {
        SnorkelOTP context1 = (SnorkelOTP) host;
        try {

            int attempts = 0;
            if (key != null) {

                attempts = failedAttempts();

                // 6, which failedAttempts returns on error, passes this range test and is then
                // blocked below.
                if (attempts < 0 || attempts > 6) {
                    AppStateChecker.showMessage(context1, "Invalid application password");
                    return -1;
                }

                if (attempts >= 5) {

                    try {
                        Toast toast = Toast.makeText(context1, "Application Blocked. Please re-install the application", Toast.LENGTH_LONG);
                        toast.getView();
                        toast.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return -2022;
                }

                // Under key store protection decryptSeed ignores the password, so this passhash
                // check is the only password test on that path.
                if (isKeyStoreProtected())
                    if (!checkPasswordHash(key)) {
                        // The remaining count uses the value before the increment: with 2 stored,
                        // the message says 2 are left, and 3 is stored and returned.
                        AppStateChecker.showMessage(context1, "Invalid Password. You have " + (4 - attempts) + " more attempt(s) left");
                        attempts += 1;
                        storeFailedAttempts(attempts);
                        return attempts;
                    }
            }

            // Only profile 0 is tried; if its seed decrypts, the password counts as right. With no
            // profiles this fails and counts as a failed attempt.
            byte[] seed = decryptSeed(key, 0);
            if (seed != null) {
                if (attempts != 0)
                    storeFailedAttempts(0);

                // A successful login is the point where password-protected stores are moved to the
                // key store.
                migrateToKeyStore(key);
                return 0;
            } else {
                AppStateChecker.showMessage(context1, "Invalid Password. You have " + (4 - attempts) + " more attempt(s) left");
                attempts += 1;
                storeFailedAttempts(attempts);
                return attempts;
            }
        } catch (Exception e) {
            return -1;
        }

    }


    /**
     * Compares by encrypting the candidate digest with privateKeyEncrypt and matching the Base64
     * text against passhash. This relies on that encryption giving the same output for the same
     * input. The stored block is opened with publicKeyDecrypt only to learn its length.
     */
    public boolean checkPasswordHash(String password) {

        try {

            byte[] seed = null;
            // A missing passhash makes getString throw, and the method returns false.
            seed = Base64.decode(((JSONObject) config).getString("passhash"), Base64.DEFAULT);

            if (seed == null)
                return false;

            byte[] check = publicKeyDecrypt(seed);

            SnorkelOTP otpActivity = (SnorkelOTP) host;

            // A block shorter than 32 bytes is the older HashEngine form. On a match it is
            // replaced by the HashUtil form and saved, so later checks take the other branch.
            if (check.length < 32) {
                check = (new HashEngine()).digest(password.getBytes(Charset.forName("UTF-8")));
                check = privateKeyEncrypt(check);

                if (((JSONObject) config).has("passhash")) {

                    String passhashbase64 = ((JSONObject) config).getString("passhash");
                    String encodedpasshash = Base64.encodeToString(check, Base64.NO_WRAP);
                    if (passhashbase64.compareTo(encodedpasshash) == 0) {


                        byte[] hashe = password.getBytes(Charset.forName("UTF-8"));
                        hashe = HashUtil.digest(hashe);

                        byte[] encrypted = privateKeyEncrypt(hashe);

                        if (encrypted != null) {
                            ((JSONObject) config).remove("passhash");
                            ((JSONObject) config).put("passhash", Base64.encodeToString(encrypted, Base64.NO_WRAP));
                        }

                        save(otpActivity);

                        return true;
                    }
                }


            } else {


                check = password.getBytes(Charset.forName("UTF-8"));
                check = HashUtil.digest(check);
                byte[] encrypted = privateKeyEncrypt(check);

                if (((JSONObject) config).has("passhash")) {


                    String passhashbase64 = ((JSONObject) config).getString("passhash");
                    String encodedpasshash = Base64.encodeToString(encrypted, Base64.NO_WRAP);

                    if (passhashbase64.compareTo(encodedpasshash) == 0)
                        return true;
                }


            }


        } catch (Exception ex) {
            ex.printStackTrace();

        }


        return false;

    }


    /**
     * True only when isteeprotected is present and true. A missing config or a non-boolean value
     * gives false.
     */
    public boolean isKeyStoreProtected() {

        try {
            if (((JSONObject) config).has("isteeprotected")) {
                boolean teestring = ((JSONObject) config).getBoolean("isteeprotected");

                if (teestring)
                    return true;

            }

        } catch (Exception ex) {
        }
        return false;
    }


    /**
     * Reads the whole file in one read sized by available(). A missing file leaves config as it
     * was, while unparsable content or a missing profile array sets config to null.
     */
    public void load(SnorkelOTP activity) {


        byte[] content = null;
        try {

            FileInputStream fileInputStream = null;

            try {

                fileInputStream = activity.openFileInput("profileinfo.json");
                content = new byte[fileInputStream.available()];
                fileInputStream.read(content);
                fileInputStream.close();


            } catch (Exception ex) {
                content = null;
            }

            if (content != null) {
                String stringjson = new String(content, StandardCharsets.UTF_8);
                config = new JSONObject(stringjson);

                profileCount = ((JSONObject) config).getJSONArray("profile").length();
            }


        } catch (Exception ex) {

            config = null;
        }

    }

    /**
     * Later profiles shift down one index. The file is saved even when removal failed, and
     * profileCount is then left unchanged.
     */
    public void removeProfile(int index) {

        try {
            ((JSONObject) config).getJSONArray("profile").remove(index);
            profileCount--;

        } catch (Exception e) {
            System.out.print(e.getMessage());
        }

        save((SnorkelOTP) host);

    }


    /**
     * Stores a 32-byte block, encrypted with the fixed fail-count key, that carries the count. The
     * other bytes are filled with the pattern i % fail.
     */
    public void storeFailedAttempts(int fail) {

        SnorkelOTP otpActivity = (SnorkelOTP) host;
        byte[] seed = new byte[32];
        String pass = "FAIL_COUNT_KEY_PLACEHOLDER";
        int divider;

        divider = fail <= 0 ? 1 : fail;

        try {
            // For fail 3 the block starts 0,1,2,0,1,2, and then bytes 19 to 22 become 3,0,0,0. For
            // a fail of 0 or less the divider is 1, so the modulo never divides by zero.
            for (int i = 0; i < 32; i++) seed[i] = (byte) (i % divider);

            // The count is stored little-endian in bytes 19 to 22
            int four = (fail & 0xff);
            int third = ((fail >> 8) & 0xff);
            int second = ((fail >> 16) & 0xff);
            int first = (fail >> 24) & 0xff;

            seed[19] = (byte) four;
            seed[20] = (byte) third;
            seed[21] = (byte) second;
            seed[22] = (byte) first;


            byte[] failpass = pass.getBytes(Charset.forName("UTF-8"));


            byte[] encp = AppStateChecker.encrypt(otpActivity, failpass, seed);


            String failcount = Base64.encodeToString(encp, Base64.NO_WRAP);

            if (((JSONObject) config).has("passfailcount"))
                ((JSONObject) config).remove("passfailcount");

            ((JSONObject) config).put("passfailcount", failcount);

            save(otpActivity);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Adds the profile, records the server time drift, then replaces the empty passfailcount that
     * addProfile wrote with a zero counter. A ServerTime that is not a number throws, and -1 is
     * returned even though the profile was already saved.
     */
    public int register(byte[] seed, String key, KipClient kipClient) {


        try {

            int result = addProfile(seed, key, kipClient);

            if (kipClient.ServerTime != null && kipClient.ServerTime.length() > 0) {
                storeTimeDrift(Long.parseLong(kipClient.ServerTime));
            }

            storeFailedAttempts(0);

            return result;

        } catch (Exception ex) {
            System.out.print(ex.getMessage());
        }


        return -1;
    }


    /**
     * Uses RSA/ECB/PKCS1Padding with the private key of otl_tee_encryption_key. Every failure is
     * printed and returned as null, so callers must check for null.
     */
    public byte[] privateKeyDecrypt(byte[] data) {

        try {

            SecureElementManager manager = (SecureElementManager) secureElement;


            try {
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

                cipher.init(Cipher.DECRYPT_MODE, manager.getPrivateKey2("otl_tee_encryption_key"));
                byte[] encryptedData = data;
                byte[] decryptedData = cipher.doFinal(encryptedData);


                return decryptedData;
            } catch (Exception e) {
                throw new Exception(e);
            }


        } catch (Exception e) {
            System.out.print(e.getMessage());
        }


        return null;
    }

    /**
     * Its output is what passhash holds, and checkPasswordHash compares such outputs as text.
     */
    public byte[] privateKeyEncrypt(byte[] data) {

        try {
            SecureElementManager manager = (SecureElementManager) secureElement;


            try {
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

                cipher.init(Cipher.ENCRYPT_MODE, manager.getPrivateKey2("otl_tee_encryption_key"));
                byte[] dataToEncrypt = data;
                byte[] encryptedData = cipher.doFinal(dataToEncrypt);


                return encryptedData;
            } catch (Exception e) {
                throw new Exception(e);
            }


        } catch (Exception e) {
            System.out.print(e.getMessage());
        }


        return null;


    }

    /**
     * The transformation string is decoded from Base64 at run time. Input longer than one RSA
     * block makes doFinal throw, and the method returns null.
     */
    public byte[] publicKeyEncrypt(byte[] data) {

        try {
            SecureElementManager manager = (SecureElementManager) secureElement;


            try {
                String transformation = new String(Base64.decode("UlNBL0VDQi9QS0NTMVBhZGRpbmc=", Base64.DEFAULT));
                Cipher cipher = Cipher.getInstance(transformation);
                cipher.init(Cipher.ENCRYPT_MODE, manager.getPublicKey2("otl_tee_encryption_key"));
                byte[] dataToEncrypt = data;
                byte[] encryptedData = cipher.doFinal(dataToEncrypt);


                return encryptedData;
            } catch (Exception e) {
                throw new Exception(e);
            }


        } catch (Exception e) {
            System.out.print(e.getMessage());
        }


        return null;


    }


    /**
     * Opens blocks made by privateKeyEncrypt; only checkPasswordHash uses it, to read the length
     * of passhash.
     */
    public byte[] publicKeyDecrypt(byte[] data) {


        try {
            SecureElementManager manager = (SecureElementManager) secureElement;


            try {
                String transformation = new String(Base64.decode("UlNBL0VDQi9QS0NTMVBhZGRpbmc=", Base64.DEFAULT));
                Cipher cipher = Cipher.getInstance(transformation);

                cipher.init(Cipher.DECRYPT_MODE, manager.getPublicKey2("otl_tee_encryption_key"));
                byte[] dataToDecrypt = data;
                byte[] decryptedData = cipher.doFinal(dataToDecrypt);


                return decryptedData;
            } catch (Exception e) {
                throw new Exception(e);
            }


        } catch (Exception e) {
            System.out.print(e.getMessage());
        }


        return null;

    }


    /**
     * Writes info (the encrypted settings JSON) and hash (its encrypted HashUtil digest) into
     * profileobject. Both use the RSA public key when the store is key-store protected or key is
     * null, and key through AppStateChecker otherwise. Only the object changes, and callers save
     * it. Failures are rethrown, so callers skip their save.
     */
    public void encryptProfile(String json1, String key, JSONObject profileobject) throws Exception {


        byte[] encoded;
        byte[] hash;
        SnorkelOTP otpActivity = (SnorkelOTP) host;
        try {

            String ss;

            String encodedseed;

            encoded = json1.getBytes(Charset.forName("UTF-8"));

            hash = HashUtil.digest(encoded);

            if ((isKeyStoreProtected() || key == null)) {
                byte[] encrypted = publicKeyEncrypt(encoded);
                encodedseed = Base64.encodeToString(encrypted, Base64.NO_WRAP);
            } else {

                byte[] encr = AppStateChecker.encrypt(otpActivity, key.getBytes(Charset.forName("UTF-8")), encoded);
                encodedseed = Base64.encodeToString(encr, Base64.NO_WRAP);
            }


            byte[] encrypted3;

            if ((isKeyStoreProtected() || key == null)) {
                encrypted3 = publicKeyEncrypt(hash);
                ss = Base64.encodeToString(encrypted3, Base64.NO_WRAP);
            } else {
                byte[] encr3 = AppStateChecker.encrypt(otpActivity, key.getBytes(Charset.forName("UTF-8")), hash);
                ss = Base64.encodeToString(encr3, Base64.NO_WRAP);
            }

            if (profileobject.has("info"))
                profileobject.remove("info");

            if (profileobject.has("hash"))
                profileobject.remove("hash");

            profileobject.put("info", encodedseed);
            profileobject.put("hash", ss);


        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }


    /**
     * Overwrites profileinfo.json with the whole config. A null config writes nothing, and write
     * errors are swallowed.
     */
    public void save(Context activity) {
        byte[] filebuffer;
        try {
            filebuffer = ((JSONObject) config).toString().getBytes(Charset.forName("UTF-8"));
        } catch (Exception ex) {
            System.out.print(ex.getMessage());
            return;
        }

        try {

            FileOutputStream outputStream = activity.openFileOutput("profileinfo.json", Context.MODE_PRIVATE);
            outputStream.write(filebuffer);
            outputStream.close();
        } catch (Exception e) {
        }
    }


    /**
     * Drift is server seconds minus local seconds: a server time of 1000 against a local 990 gives
     * 10, which generateOtp adds to its clock.
     */
    public void storeTimeDrift(long timedrift) {

        try {
            long curtime = System.currentTimeMillis() / 1000;
            long drift = timedrift - curtime;

            ((JSONObject) config).put("timedrift", drift);
            save((SnorkelOTP) host);
        } catch (Exception e) {
            System.out.print(e.getMessage());
        }

    }


    /**
     * Creates the RSA pair under otl_tee_encryption_key if it is absent. Returns true when the
     * alias existed or creation returned normally, and false when there is no manager or an
     * exception is thrown.
     */
    public boolean ensureKeyStoreKey() {

        SecureElementManager manager = (SecureElementManager) secureElement;
        if (manager == null) {
            return false;
        }
        try {

            if (!manager.hasAlias("otl_tee_encryption_key")) {

                manager.createKeyPair("otl_tee_encryption_key", false);


            }

            return true;

        } catch (Exception e) {
        }


        return false;
    }


}
