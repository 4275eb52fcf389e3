/*
 * Runs the client side of a four-message XML key exchange and returns a derived key. Callers must
 * use one instance in this order: prepareClientHello, then processServerHello on the server's
 * reply, then buildClientNonce, then verifyServerFinished on the final reply. The steps share
 * state through fields: the server's public key, the server nonce, the session id and the client's
 * random SessionKey. These are cleared by reset, which prepareClientHello calls first and most
 * failures call too. Failures never throw. They return null or -1 and leave a text in errMsg,
 * while the OTP settings fields keep whatever the last ServerFinished supplied.
 */
package app.motp.client;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import java.io.StringReader;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import otl.snkl.SnorkelOTP.SnorkelOTP;

public final class KipClient {
    public final SnorkelOTP otp;
    /**
     * DER-encoded X.509 key bytes set by processServerHello. buildClientNonce encrypts with it and
     * verifyServerFinished hashes it into the key derivation, so both fail into their catch blocks
     * once reset has cleared it.
     */
    public byte[] ServerPublicKey = null;
    /**
     * Decoded from the ServerHello Payload/Nonce. It is mixed into both the key derivation and the
     * MAC input in verifyServerFinished.
     */
    public byte[] ServerNonce = null;
    /**
     * Random secret created by buildClientNonce and sent to the server only in RSA-encrypted form.
     * It later keys the derivation HMAC, so buildClientNonce and verifyServerFinished must run on
     * the same instance with no reset between them.
     */
    public byte[] SessionKey = null;
    public String deviceID = "";
    public String sessionID = "";
    public String svcID = "";
    public String userName = "";
    /**
     * Defaults that verifyServerFinished overwrites only when the matching element appears in the
     * ServerFinished extension. reset does not restore them, so values from an earlier exchange
     * persist into the next one.
     */
    public String OTPFormat = "Decimal";
    public String OTPLength = "6";
    public String OTPMode = "Time";
    /**
     * Current device time in whole epoch seconds as a decimal string. reset and
     * verifyServerFinished refresh it.
     */
    public String ServerTime = "" + (System.currentTimeMillis() / 1000);
    public String HASHAlgorithm = "SHA256";
    public String TimeStep = "30S";
    /**
     * Holds the latest failure text. It is overwritten but never cleared on success, so read it
     * only after a null or -1 result.
     */
    public String errMsg = "";
    public String UserID = "";


    public KipClient(SnorkelOTP otp) {
        this.otp = otp;
        // The ANDROID_ID written twice in a row, e.g. "ab12" becomes "ab12ab12".
        // generateRandomBytes uses it as the HMAC message.
        this.deviceID =
                Settings.Secure.getString(this.otp.getContentResolver(), Settings.Secure.ANDROID_ID) +
                        Settings.Secure.getString(this.otp.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns 32 random bytes as base64 without line breaks: the HmacSHA256 of deviceID keyed by
     * 32 fresh seed bytes, or the raw seed if hmac returns null. 32 bytes encode to 44 characters.
     * Any exception falls back to a new 32-byte seed, and null comes back only if that also
     * throws.
     */
    public String generateRandomBytes() {
        byte[] randomNonce;
        SecureRandom secureRandom = new SecureRandom();
        byte[] keystreamBytes;
        byte[] keyBytes;

        try {
            keyBytes = secureRandom.generateSeed(32);
            keystreamBytes = this.deviceID.getBytes(Charset.forName("UTF-8"));
            randomNonce = AppStateChecker.hmac("HmacSHA256", keyBytes, keystreamBytes);
            if (randomNonce == null) {
                randomNonce = secureRandom.generateSeed(32);
            }
            return Base64.encodeToString(randomNonce, Base64.NO_WRAP);
        } catch (Exception e) {
            try {
                return Base64.encodeToString(secureRandom.generateSeed(32), Base64.NO_WRAP);
            } catch (Exception e1) {
                return null;
            }
        }
    }

    /**
     * Builds the device-details block appended to ClientNonce. The IMEI element carries the
     * ANDROID_ID, not a hardware identifier. On any exception the empty string is returned, so the
     * message is still sent, just without extensions.
     */
    public String prepareExtensions() {
        String rv = "";
        try {

            String imei = Settings.Secure.getString(this.otp.getContentResolver(), Settings.Secure.ANDROID_ID);

            String OSVer = android.os.Build.VERSION.RELEASE;

            String Make = android.os.Build.MANUFACTURER;

            rv = "<Extensions>" +
                    "<OSVersion>" + OSVer + "</OSVersion>" +
                    "<Make>" + Make + "</Make>" +
                    "<IMEI>" + imei + "</IMEI>" +
                    "</Extensions>";

        } catch (Exception e) {
            e.printStackTrace();
        }
        return rv;
    }


    /**
     * Builds the first message, carrying the activation code as TokenID, a fresh trigger nonce,
     * the supported algorithms and the app's version name. It returns null with errMsg set if
     * anything throws.
     */
    public String prepareClientHello(String ActivationCode) {
        try {
            // Clears any earlier session, so an interrupted exchange cannot leak its key, nonce or
            // session id into the new one.
            reset();
            String Version = "";
            try {
                Context context = this.otp;
                Version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (Exception e) {
                // A missing package info only blanks the MOTPVersion element; the message is still
                // built.
                Version = "";
            }


            String ClientHelloMessage = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                    "<ClientHello\txmlns=\"http://www.rsasecurity.com/rsalabs/otps/schemas/2005/12/ct-kip#\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" Version=\"1.0\">";
            ClientHelloMessage += "<TokenID>" + ActivationCode + "</TokenID>";
            // This nonce is not stored. Only the server's nonce from ServerHello feeds the later
            // key derivation.
            ClientHelloMessage += "<TriggerNonce>" + generateRandomBytes() + "</TriggerNonce>";
            ClientHelloMessage += "<SupportedKeyTypes>" +
                    "<Algorithm>http://www.rsasecurity.com/rsalabs/otps/schemas/2005/09/otps-wst#SecurID-AES</Algorithm> " +
                    "</SupportedKeyTypes>";

            ClientHelloMessage += "<SupportedEncryptionAlgorithms><Algorithm>http://www.w3.org/2001/04/xmlenc#rsa-1_5" +
                    "</Algorithm><Algorithm>http://www.rsasecurity.com/rsalabs/otps/schemas/2005/12/ct-kip#ct-kip-prf-aes" +
                    "</Algorithm></SupportedEncryptionAlgorithms>";

            ClientHelloMessage += "<SupportedMACAlgorithms><Algorithm> http://www.rsasecurity.com/rsalabs/otps/schemas/2005/12/ct-kip#ct-kip-prf-aes" +
                    " </Algorithm> </SupportedMACAlgorithms>";

            ClientHelloMessage += "<MOTPVersion>" + Version + "</MOTPVersion>";
            ClientHelloMessage += "</ClientHello>";
            return ClientHelloMessage;
        } catch (Exception e) {
            this.errMsg = "Exception in prepareClientHello " + e.getMessage();
            return null;
        }

    }


    /**
     * Builds the third message and is valid only after processServerHello returned 0. It creates
     * SessionKey, RSA-encrypts it under ServerPublicKey, and wraps the result with the session id
     * and device extensions. If encryption fails, ek is null and encoding it throws, so the catch
     * resets all session state and returns null.
     */
    public String buildClientNonce() {
        try {

            // Decoding the base64 string recovers the 32 raw bytes. A null from
            // generateRandomBytes makes decode throw into the catch.
            this.SessionKey = Base64.decode(generateRandomBytes(), Base64.DEFAULT);
            byte[] ek = encryptWithPublicKey(this.ServerPublicKey, this.SessionKey);

            String ClientNonceMessage = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ClientNonce xmlns=\"http://www.rsasecurity.com/rsalabs/otps/schemas/2005/12/ct-kip#\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" Version=\"1.0\" SessionID=\"" + this.sessionID + "\">";
            String ext = "";
            ext = prepareExtensions();
            ClientNonceMessage += "<EncryptedNonce>" + Base64.encodeToString(ek, Base64.NO_WRAP) + "</EncryptedNonce>";
            ClientNonceMessage += ext;
            ClientNonceMessage += "</ClientNonce>";
            return ClientNonceMessage;
        } catch (Exception e) {
            this.errMsg = "Exception in prepareClientNonce " + e.getMessage();
            reset();
            return null;
        }

    }

    /**
     * Final step. It checks that the root SessionID matches the one from ServerHello, then copies
     * ServiceID, UserID and the optional OTP settings into fields. Next it derives a key from
     * SessionKey and the server's key and nonce, and returns that key only if the server's Mac
     * matches. A missing Mac, ServiceID, UserID, Extensions or Extension element throws, and the
     * catch resets and returns null.
     */
    public byte[] verifyServerFinished(String ServerFinishedMessage) {
        byte[] tmpBytes;
        byte[] privateKey = null;

        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(new InputSource(new StringReader(ServerFinishedMessage)));
            Element eldoc = doc.getDocumentElement();
            eldoc.normalize();
            NodeList nl = doc.getElementsByTagName("ServerFinished");
            // The session id is compared on the root element, and a mismatch returns null without
            // calling reset, so the stored session values remain.
            if (! eldoc.getAttribute("SessionID").equals(this.sessionID)) {
                this.errMsg = "session id mismatch";
                return null;
            }
            Element rootNode = (Element) nl.item(0);

            // getNodeValue of the first child is taken as is, so any whitespace around the text
            // becomes part of the compared Mac.
            String mac = ((Element) rootNode.getElementsByTagName("Mac").item(0)).getChildNodes().item(0).getNodeValue();
            this.svcID = ((Element) rootNode.getElementsByTagName("ServiceID").item(0)).getChildNodes().item(0).getNodeValue();
            this.UserID = ((Element) rootNode.getElementsByTagName("UserID").item(0)).getChildNodes().item(0).getNodeValue();
            Element ext = (Element) rootNode.getElementsByTagName("Extensions").item(0);
            Element extNode = (Element) ext.getElementsByTagName("Extension").item(0);

            // Each optional setting is read only when the first Extension has children and
            // contains that element. Otherwise the field keeps its current value.
            if ((extNode.hasChildNodes() == true) && (extNode.getElementsByTagName("OTPFormat") != null) && (extNode.getElementsByTagName("OTPFormat").getLength() > 0)) {
                this.OTPFormat = extNode.getElementsByTagName("OTPFormat").item(0).getChildNodes().item(0).getNodeValue();
            }

            if ((extNode.hasChildNodes() == true) && (extNode.getElementsByTagName("UserName") != null) && (extNode.getElementsByTagName("UserName").getLength() > 0)) {
                this.userName = extNode.getElementsByTagName("UserName").item(0).getChildNodes().item(0).getNodeValue();
            }

            if ((extNode.hasChildNodes() == true) && (extNode.getElementsByTagName("OTPLength") != null) && (extNode.getElementsByTagName("OTPLength").getLength() > 0)) {
                this.OTPLength = extNode.getElementsByTagName("OTPLength").item(0).getChildNodes().item(0).getNodeValue();
            }

            if ((extNode.hasChildNodes() == true) && (extNode.getElementsByTagName("OTPMode") != null) && (extNode.getElementsByTagName("OTPMode").getLength() > 0)) {
                this.OTPMode = extNode.getElementsByTagName("OTPMode").item(0).getChildNodes().item(0).getNodeValue();
            }

            // Refreshed before the optional override, so a reply without ServerTime leaves the
            // device's current epoch seconds here.
            this.ServerTime = "" + (System.currentTimeMillis() / 1000);

            if ((extNode.hasChildNodes() == true) && (extNode.getElementsByTagName("ServerTime") != null) && (extNode.getElementsByTagName("ServerTime").getLength() > 0)) {
                this.ServerTime = extNode.getElementsByTagName("ServerTime").item(0).getChildNodes().item(0).getNodeValue();
            }

            if ((extNode.hasChildNodes() == true) && (extNode.getElementsByTagName("HASHAlgorithm") != null) && (extNode.getElementsByTagName("HASHAlgorithm").getLength() > 0)) {
                this.HASHAlgorithm = extNode.getElementsByTagName("HASHAlgorithm").item(0).getChildNodes().item(0).getNodeValue();
            }

            if ((extNode.hasChildNodes() == true) && (extNode.getElementsByTagName("TimeStep") != null) && (extNode.getElementsByTagName("TimeStep").getLength() > 0)) {
                this.TimeStep = extNode.getElementsByTagName("TimeStep").item(0).getChildNodes().item(0).getNodeValue();
            }

            // The validation URL is read but not used
            if ((extNode.hasChildNodes() == true) && (extNode.getElementsByTagName("ValidationURL") != null) && (extNode.getElementsByTagName("ValidationURL").getLength() > 0)) {
                extNode.getElementsByTagName("ValidationURL").item(0).getChildNodes().item(0).getNodeValue();
            }


            // Key derivation input: counter 0x00000001, label, server public key, server nonce
            byte[] DataToBeEncrpted = new byte[18 + this.ServerPublicKey.length + this.ServerNonce.length];
            // The fixed 18 bytes are 4 counter bytes plus the 14-byte label "Key generation". For
            // example, a 294-byte key and a 16-byte nonce give 4 + 14 + 294 + 16 = 328 bytes.
            DataToBeEncrpted[0] = 0;
            DataToBeEncrpted[1] = 0;
            DataToBeEncrpted[2] = 0;
            DataToBeEncrpted[3] = 1;
            tmpBytes = "Key generation".getBytes(Charset.forName("UTF-8"));
            System.arraycopy(tmpBytes, 0, DataToBeEncrpted, 4, tmpBytes.length);
            // The label length is recomputed here, but it must equal tmpBytes.length so the key
            // lands directly after the label.
            System.arraycopy(this.ServerPublicKey, 0, DataToBeEncrpted, 4 + "Key generation".getBytes(Charset.forName("UTF-8")).length,
                    this.ServerPublicKey.length);
            System.arraycopy(this.ServerNonce, 0, DataToBeEncrpted, 4 + "Key generation".getBytes(Charset.forName("UTF-8")).length +
                    this.ServerPublicKey.length, ServerNonce.length);
            byte[] keyBytes = this.SessionKey;
            byte[] keystreamBytes = DataToBeEncrpted;
            // HmacSHA256 keyed by the client's SessionKey over the buffer gives DerivedKey. It is
            // both the MAC key below and the method's result on success.
            byte[] DerivedKey = AppStateChecker.hmac("HmacSHA256", keyBytes, keystreamBytes);

            // 17 is the byte length of "MAC 1 computation". The layout is label, SessionKey, then
            // ServerNonce, so a 32-byte key and a 16-byte nonce give 17 + 32 + 16 = 65 bytes.
            byte[] DataToBeEncryptedSessionInfo = new byte[17 + this.SessionKey.length + this.ServerNonce.length];

            tmpBytes = "MAC 1 computation".getBytes(Charset.forName("UTF-8"));
            System.arraycopy(tmpBytes, 0, DataToBeEncryptedSessionInfo, 0, tmpBytes.length);
            System.arraycopy(this.SessionKey, 0, DataToBeEncryptedSessionInfo,
                    "MAC 1 computation".getBytes(Charset.forName("UTF-8")).length, this.SessionKey.length);
            System.arraycopy(this.ServerNonce, 0, DataToBeEncryptedSessionInfo,
                    "MAC 1 computation".getBytes(Charset.forName("UTF-8")).length + this.SessionKey.length, ServerNonce.length);

            keyBytes = DerivedKey;
            keystreamBytes = DataToBeEncryptedSessionInfo;
            byte[] encryptedSessionInfo = AppStateChecker.hmac("HmacSHA256", keyBytes, keystreamBytes);

            // The base64 form must equal the server's Mac text character for character.
            String computedMAC = Base64.encodeToString(encryptedSessionInfo, Base64.NO_WRAP);
            if (! mac.equals(computedMAC)) {
                this.errMsg = "MAC verification failed";
                reset();
                return null;
            }

            // Reached only after the MAC matched. DerivedKey is handed to the caller, and session
            // fields are left intact.
            privateKey = DerivedKey;
        } catch (Exception e) {
            this.errMsg = "Exception in prepareClientNonce " + e.getMessage();
            reset();
            return null;
        }
        return privateKey;
    }

    /**
     * Parses the second message. It stores the root SessionID (the empty string if the attribute
     * is absent) and decodes the base64 key under EncryptionKey/ds:KeyValue and the nonce under
     * Payload/Nonce. It keeps them only if the key parses as an X.509 RSA public key. Returns 0 on
     * success, or -1 after reset with errMsg set.
     */
    public int processServerHello(String ServerHelloMessage) {
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(new InputSource(new StringReader(ServerHelloMessage)));
            Element eldoc = doc.getDocumentElement();
            eldoc.normalize();
            NodeList nl = doc.getElementsByTagName("ServerHello");
            this.sessionID = eldoc.getAttribute("SessionID");
            Element rootNode = (Element) nl.item(0);
            String encryptionkey = ((Element) rootNode.getElementsByTagName("EncryptionKey").item(0)).getElementsByTagName("ds:KeyValue").item(0).getChildNodes().item(
                    0).getNodeValue();
            String nonce = ((Element) rootNode.getElementsByTagName("Payload").item(0)).getElementsByTagName("Nonce").item(0).getChildNodes().item(0).getNodeValue();
            this.ServerPublicKey = Base64.decode(encryptionkey, Base64.DEFAULT);
            if (this.ServerPublicKey == null) {
                this.errMsg = "invalid base64 encoded public key";
                reset();
                return -1;
            }
            X509EncodedKeySpec encodedKeySpec = new X509EncodedKeySpec(this.ServerPublicKey);
            PublicKey publicKey = null;
            try {
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                publicKey = keyFactory.generatePublic(encodedKeySpec);
            } catch (Exception e1) {
                this.errMsg = "Exception in publicEncrypt " + e1.getMessage();
            }


            if (publicKey == null) {
                // Prefixes any KeyFactory message left by the inner catch. Without that message,
                // only the prefix and an empty tail remain.
                this.errMsg = "Invalid public Key " + this.errMsg;
                reset();
                return -1;
            }
            // The nonce is decoded without a length check. Malformed base64 throws into the outer
            // catch.
            this.ServerNonce = Base64.decode(nonce, Base64.DEFAULT);
            return 0;
        } catch (Exception e) {
            reset();
            this.errMsg = "Exception in processServerHello " + e.getMessage();
            return -1;
        }
    }

    /**
     * Encrypts msg with RSA and PKCS#1 v1.5 padding under a DER X.509 public key, returning null
     * with errMsg on any failure. A 2048-bit key accepts at most 256 − 11 = 245 bytes, so the
     * 32-byte session key fits.
     */
    public byte[] encryptWithPublicKey(byte[] KeyData, byte[] msg) {
        try {
            Cipher cipher;
            X509EncodedKeySpec encodedKeySpec = new X509EncodedKeySpec(KeyData);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(encodedKeySpec);
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return cipher.doFinal(msg);
        } catch (Exception e) {
            this.errMsg = "Exception in publicEncrypt " + e.getMessage();
            return null;
        }

    }

    /**
     * Clears only the per-session values so a new exchange can start. svcID, UserID, userName, the
     * OTP settings and errMsg are kept.
     */
    public void reset() {
        this.ServerPublicKey = null;
        this.ServerNonce = null;
        this.sessionID = "";
        this.SessionKey = null;
        this.ServerTime = "" + (System.currentTimeMillis() / 1000);
    }
}
