/*
 * Provides HTTPS helpers plus a trust manager that pins the server's leaf certificate. The
 * constructor hashes the bundled sslcert0.cer asset with HashUtil.hash. checkServerTrusted hashes
 * the presented leaf, compares the two, and records the outcome in certificateValid, which
 * sendRequest reads after connecting. The static postRequest and getServerTime do not touch that
 * state. Errors become null, 0 or short error codes instead of exceptions.
 */
package app.motp.client;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.X509TrustManager;

import util.HashUtil;
import otl.snkl.SnorkelOTP.SnorkelOTP;

public final class SecureHttpClient implements X509TrustManager {
    public String pinnedCertHash = null;
    /**
     * Written only by checkServerTrusted, and sendRequest never clears it, so a match from an
     * earlier handshake through this instance still counts.
     */
    public boolean certificateValid = false;

    public SecureHttpClient(SnorkelOTP otp) {
        try {
            // If the asset cannot be opened, the exception is swallowed and pinnedCertHash stays
            // null.
            InputStream is = otp.getAssets().open("sslcert0.cer");
            if (is != null) {
                byte[] buf = new byte[is.available()];
                is.read(buf);
                is.close();
                pinnedCertHash = HashUtil.hash(buf);
            }
        } catch (Exception e) {
        }
    }

    public static boolean isNetworkAvailable(SnorkelOTP otp) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) otp.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                if (activeNetwork != null) {
                    // True only when an active network exists and its type is 1 or 0. No service,
                    // no active network or an exception gives false.
                    return activeNetwork.getType() == 1 || activeNetwork.getType() == 0;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * POSTs data as UTF-8 with 30-second timeouts, using form-urlencoded unless contentType is
     * given, and returns the body. Null or empty data sends nothing, and any exception, including
     * an HTTP error status, returns null.
     */
    public static String postRequest(String url, String data, String contentType) {
        String response = null;
        try {
            if (data != null) {
                if (data.length() > 0) {
                    URL obj = new URL(url);
                    HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
                    con.setRequestMethod("POST");
                    con.setDoInput(true);
                    con.setDoOutput(true);
                    con.setConnectTimeout(30000);
                    con.setReadTimeout(30000);
                    if (contentType == null) {
                        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    } else {
                        con.setRequestProperty("Content-Type", contentType);
                    }

                    BufferedOutputStream wr = new BufferedOutputStream(con.getOutputStream());
                    wr.write(data.getBytes(Charset.forName("UTF-8")));
                    wr.flush();

                    BufferedReader input = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8));
                    StringBuffer asb = new StringBuffer();
                    while (true) {
                        String inputLine = input.readLine();
                        if (inputLine == null) {
                            break;
                        }
                        // readLine strips line breaks and nothing is added back, so a body of
                        // "a\nb" arrives as "ab".
                        asb.append(inputLine);
                    }
                    response = asb.toString();
                    con.disconnect();
                    wr.close();
                    input.close();
                }
            }
        } catch (Exception e) {
        }
        return response;
    }

    /**
     * Sends a POST without a body using 60-second timeouts. After connecting, it returns
     * ERR_CERTIFICATE unless certificateValid is set, and otherwise returns the body with its
     * lines joined.
     */
    public String sendRequest(String urlStr) {
        try {
            URL obj = new URL(urlStr);
            HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
            con.setRequestMethod("POST");
            con.setDoInput(true);
            con.setConnectTimeout(60000);
            con.setReadTimeout(60000);
            con.connect();
            if (!this.certificateValid) {
                return "ERR_CERTIFICATE";
            }
            BufferedReader input = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8));
            StringBuffer asb = new StringBuffer();
            while (true) {
                String inputLine = input.readLine();
                if (inputLine != null) {
                    asb.append(inputLine);
                } else {
                    String response = asb.toString();
                    con.disconnect();
                    input.close();
                    return response;
                }
            }
        } catch (Exception e) {
            // Exceptions are mapped by message text. "Failed to connect" is a case-insensitive
            // substring match. "Network is unreachable" must match the whole message, ignoring
            // case. "Invalid Server Certificate" (the text checkServerTrusted throws) and
            // "Connection timed out" must match exactly. Anything else, or a null message, gives
            // null.
            if (e.getMessage() == null) {
                return null;
            }
            if (e.getMessage().toLowerCase().contains("Failed to connect".toLowerCase())) {
                return "ERR_SERVER_NOT_REACHABLE";
            }
            if (e.getMessage().compareToIgnoreCase("Network is unreachable") == 0) {
                return "ERR_NONETWORK";
            }
            if (e.getMessage().compareTo("Invalid Server Certificate") == 0) {
                return "ERR_CERTIFICATE";
            }
            if (e.getMessage().compareTo("Connection timed out") == 0) {
                return "CONN_TIMEOUT";
            }
            return null;
        }
    }

    /**
     * Returns the server clock from the HTTP Date header, parsed with a US locale, in epoch
     * milliseconds. Divide by 1000 to compare with KipClient.ServerTime. A failed connection, a
     * missing header or an unparsable date all give 0.
     */
    public static long getServerTime(String urlStr) {
        String dateStr = null;
        try {
            URL obj = new URL(urlStr);
            HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
            con.setRequestMethod("GET");
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setConnectTimeout(30000);
            con.setReadTimeout(30000);
            con.connect();
            dateStr = con.getHeaderField("Date");
        } catch (IOException e) {
            e.getMessage();
            return 0;
        }
        if (dateStr == null) {
            return 0;
        }
        long timeStamp = 0;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
            return sdf.parse(dateStr).getTime();
        } catch (Exception e) {
            return timeStamp;
        }
    }

    @Override
    public final void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    // Accepts the server only if its certificate matches the pinned one from the assets
    @Override
    public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Cleared first, so a failed check leaves it false even after an earlier match.
        this.certificateValid = false;
        // Only the leaf certificate chain[0] is compared against the pin; the rest of the chain is
        // not examined.
        String currCertHash = HashUtil.hash(chain[0].getEncoded());
        if (this.pinnedCertHash.compareTo(currCertHash) != 0) {
            throw new CertificateException("Invalid Server Certificate");
        } else {
            System.out.println("Certificate match");
            this.certificateValid = true;
        }
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        return null;
    }
}
