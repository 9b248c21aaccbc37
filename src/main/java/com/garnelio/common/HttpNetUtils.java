/*
 * Performs HTTP and HTTPS GET requests, follows 301 and 302 redirects, and wraps the status code,
 * body stream and length in a ResposeInfo. For HTTPS, each request first replaces the default
 * socket factory and host name verifier on HttpsURLConnection, which affects every HTTPS
 * connection opened afterwards in the process. With isTrustAll, the factory is built on MytmArray,
 * which defers to the platform trust manager, and the verifier defers to the platform verifier
 * saved on first use; otherwise the platform defaults are put back. requestProvsionServer adds
 * file logging and one Digest authentication retry.
 */
package com.garnelio.common;

import android.text.TextUtils;

import com.garnelio.connect.NvramJNI;
import com.garnelio.settings.provision.DigestAuthenticateUtil;
import com.garnelio.settings.provision.LogToFile;
import com.garnelio.settings.provision.digest.NameValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Support http and https
 */
public class HttpNetUtils {
    private static final String TAG = "HttpNetUtils";

    public static final String METHOD_GET = "GET";
    public static final String METHOD_POST = "POST";

    /**
     * One shared trust manager array, built when the class loads. MytmArray looks up the platform
     * trust manager once, in its field initializer.
     */
    private static TrustManager[] xtmArray = {new MytmArray()};
    /**
     * The platform's default host name verifier, captured the first time trustAllHosts runs and
     * null until then.
     */
    private static HostnameVerifier verifier;

    /**
     * Logs the requested host and the peer host, then accepts only if the saved platform verifier
     * accepts. When no verifier was saved, every host is rejected.
     */
    private static HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {

        @Override
        public boolean verify(String hostname, SSLSession session) {
            Log.i(TAG, "Warning: URL Host: " + hostname + " vs. " + session.getPeerHost());
            return verifier != null && verifier.verify(hostname, session);
        }
    };

    /**
     * install the platform certificate and host name checks
     */
    private static void trustAllHosts() {
        try {
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, xtmArray,
                    new SecureRandom());
            HttpsURLConnection
                    .setDefaultSSLSocketFactory(sc.getSocketFactory());
            // The capture must come before setDefaultHostnameVerifier. Otherwise
            // getDefaultHostnameVerifier would return DO_NOT_VERIFY, and DO_NOT_VERIFY would then
            // delegate to itself.
            if (verifier == null) {
                verifier = HttpsURLConnection.getDefaultHostnameVerifier();
            }
            HttpsURLConnection.setDefaultHostnameVerifier(DO_NOT_VERIFY);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Request server
     *
     * @param path
     * @return ResposeInfo
     * @throws IOException
     * @throws Exception
     */
    public static ResposeInfo requestServer(String path) throws IOException,
            Exception {
        return requestServer(path, null);
    }

    /**
     * Defaults isTrustAll to true.
     */
    public static ResposeInfo requestServer(String path,
                                            Map<String, String> map) throws IOException, Exception {
        return requestServer(path, map, true);
    }

    /**
     * Request server
     *
     * @param path
     * @param requestProperties
     * @return ResposeInfo
     * @throws IOException
     * @throws Exception
     */
    public static ResposeInfo requestServer(String path,
                                            Map<String, String> requestProperties, boolean isTrustAll)
            throws IOException, Exception {
        // A malformed path throws from the URL constructor. The protocol check ignores case, so
        // "HTTPS" also takes the TLS branch.
        URL url = new URL(path);
        HttpURLConnection con;
        if ("https".equalsIgnoreCase(url.getProtocol())) {
            if (isTrustAll) {
                trustAllHosts();
            } else {
                // Puts back the platform socket factory and the saved verifier. These defaults are
                // process-wide, so this call undoes settings installed by an earlier isTrustAll
                // call.
                HttpsURLConnection
                        .setDefaultSSLSocketFactory((SSLSocketFactory) SSLSocketFactory
                                .getDefault());
                if (verifier != null) {
                    HttpsURLConnection.setDefaultHostnameVerifier(verifier);
                }
            }
            // HttpsURLConnection copies the default factory and verifier when the connection
            // object is created, so both must be set before openConnection.
            con = (HttpsURLConnection) url.openConnection();

        } else {
            con = (HttpURLConnection) url.openConnection();
        }
        // The same header map is sent again to any redirect target, even one on a different host.
        if (requestProperties != null && !requestProperties.isEmpty()) {
            for (Map.Entry<String, String> e : requestProperties.entrySet()) {
                con.setRequestProperty(e.getKey(), e.getValue());
            }
        }
        con.setRequestMethod(METHOD_GET);
        con.setConnectTimeout(5000);
        con.setReadTimeout(5000);
        con.setDoInput(true);
        ResposeInfo result;
        // This call performs the request, so the timeouts and method set above must come before
        // it.
        int reponseCode = con.getResponseCode();
        // Only 301 and 302 are followed; other 3xx codes such as 303 or 307 are returned as they
        // are. Each redirect becomes a recursive call with the same headers and trust mode.
        if (reponseCode == HttpURLConnection.HTTP_MOVED_PERM
                || reponseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
            // redirectLocation
            String redirectLocation = con.getHeaderField("Location");
            // A missing or empty Location header throws instead of recursing.
            if (TextUtils.isEmpty(redirectLocation)) {
                throw new IOException("reponseCode:" + reponseCode
                        + "  but redirectLocation empty");
            }
            Log.i(TAG, "redirectLocation:" + redirectLocation);

            con.disconnect();
            result = requestServer(redirectLocation, requestProperties, isTrustAll);
        } else {
            // For codes 400 and above the body comes from the error stream, otherwise from the
            // input stream. The content length is -1 when the header is absent.
            result = new ResposeInfo(reponseCode >= HttpURLConnection.HTTP_BAD_REQUEST ? con.getErrorStream() : con.getInputStream(), con.getContentLength(), reponseCode);
        }
        return result;
    }

    /**
     * Request server
     *
     * @param path
     * @param requestProperties
     * @return ResposeInfo
     * @throws IOException
     * @throws Exception
     */
    public static ResposeInfo requestProvsionServer(String path,
                                                    Map<String, String> requestProperties, boolean isTrustAll, boolean isAuth)
            throws IOException, Exception {
        // Follows the same request flow as requestServer, writes each step through LogToFile, and
        // also handles 401. isAuth marks a call that already carries an authorization attempt.
        URL url = new URL(path);
        ResposeInfo result;
        HttpURLConnection con;
        LogToFile.writeToFile("", "");
        if ("https".equalsIgnoreCase(url.getProtocol())) {
            if (isTrustAll) {
                trustAllHosts();
            } else {
                HttpsURLConnection
                        .setDefaultSSLSocketFactory((SSLSocketFactory) SSLSocketFactory
                                .getDefault());
                if (verifier != null) {
                    HttpsURLConnection.setDefaultHostnameVerifier(verifier);
                }
            }
            con = (HttpsURLConnection) url.openConnection();
            LogToFile.writeToFile("Provision", "https_host:"+ url.getHost());
        } else {
            con = (HttpURLConnection) url.openConnection();
            LogToFile.writeToFile("Provision", "http_host:"+ url.getHost());
        }
        LogToFile.writeToFile("Provision", "path:"+ path);

        if (requestProperties != null && !requestProperties.isEmpty()) {
            for (Map.Entry<String, String> e : requestProperties.entrySet()) {
                con.setRequestProperty(e.getKey(), e.getValue());
            }
        }
        con.setRequestMethod(METHOD_GET);
        LogToFile.writeToFile("Provision", "RequestMethod:"+ con.getRequestMethod());
        con.setConnectTimeout(5000);
        con.setReadTimeout(5000);
        con.setDoInput(true);
        // Logs only the names of the request headers, not their values.
        LogToFile.writeToFile("Provision", "RequestProperties:"+ con.getRequestProperties().keySet());
        int reponseCode = con.getResponseCode();
        LogToFile.writeToFile("Provision", "HeaderFields:"+ con.getHeaderFields());
        if (reponseCode == HttpURLConnection.HTTP_MOVED_PERM
                || reponseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
            // redirectLocation
            String redirectLocation = con.getHeaderField("Location");
            if (TextUtils.isEmpty(redirectLocation)) {
                throw new IOException("reponseCode:" + reponseCode
                        + "  but redirectLocation empty");
            }
            Log.i(TAG, "redirectLocation:" + redirectLocation);

            con.disconnect();
            // The redirect call resets isAuth to false, so the new location can get its own Digest
            // retry.
            result = requestProvsionServer(redirectLocation, requestProperties, isTrustAll, false);
        } else if (reponseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            // A 401 on a call that already retried is returned as it is, which limits each
            // location to one retry.
            if (isAuth) {
                result = new ResposeInfo(reponseCode >= HttpURLConnection.HTTP_BAD_REQUEST ? con.getErrorStream() : con.getInputStream(), con.getContentLength(), reponseCode);
            } else {
                Log.d(TAG, "HTTP_UNAUTHORIZED ");
                String header = con.getHeaderField("WWW-Authenticate");
                Log.d(TAG, "header :" + header);
                // The challenge is answered only for a Digest header and a non-null map. Otherwise
                // the request is still retried once with the same headers, and a second 401 is
                // returned.
                if (!TextUtils.isEmpty(header) && requestProperties != null) {
                    if (header.startsWith("Digest")) {
                        // Two nvram entries are read and passed as the user name and password. The
                        // digest is computed over url.getPath(), which excludes any query string.
                        String userName = NvramJNI.nvramGet("1360");
                        String psd = NvramJNI.nvramGet("1361");
                        NameValuePair pair = DigestAuthenticateUtil
                                .getDigestNamePair(header, url.getPath(),
                                        userName, psd);
                        // When no header pair can be built, the 401 response is returned at once
                        // without a retry.
                        if (pair == null) {
                            return new ResposeInfo(reponseCode >= HttpURLConnection.HTTP_BAD_REQUEST ? con.getErrorStream() : con.getInputStream(), con.getContentLength(), reponseCode);
                        }
                        // The caller's map is modified: it keeps the added authorization header
                        // after this call returns.
                        requestProperties.put(pair.getName(), pair.getValue());
                    }
                }
                con.disconnect();
                result = requestProvsionServer(path, requestProperties, isTrustAll, true);
            }
        } else {
            result = new ResposeInfo(reponseCode >= HttpURLConnection.HTTP_BAD_REQUEST ? con.getErrorStream() : con.getInputStream(), con.getContentLength(), reponseCode);
        }
        return result;
    }

    /*
     * Download
     *
     * @param path
     *
     * @param os
     *
     * @return
     *
     * @throws Exception
     */
    public static boolean download(String path, OutputStream os)
            throws IOException, Exception {
        // Only a 200 response has its body written to os through Utils.saveFile; redirects are
        // already followed inside requestServer. For any other code, including 206, the body
        // stream is closed and false is returned. This method does not itself close os.
        ResposeInfo ri = requestServer(path);
        if (ri != null && HttpURLConnection.HTTP_OK == ri.getResponseCode()) {
            return Utils.saveFile(ri.getInputStream(), os);
        }
        if (ri != null && ri.getInputStream() != null) {
            ri.getInputStream().close();
        }
        return false;
    }

    /**
     * Delegates every chain check to the platform's default X509 trust manager, found when the
     * instance is built. If none was found, every check throws CertificateException and the list
     * of accepted issuers is empty.
     */
    private static class MytmArray implements X509TrustManager {
        private final X509TrustManager mDefault = defaultTrustManager();

        /**
         * Initialising with a null KeyStore uses the system trust store. Returns the first
         * X509TrustManager found, or null if there is none or a GeneralSecurityException occurs.
         */
        private static X509TrustManager defaultTrustManager() {
            try {
                TrustManagerFactory tmf = TrustManagerFactory
                        .getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);
                for (TrustManager tm : tmf.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        return (X509TrustManager) tm;
                    }
                }
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
            }
            return null;
        }

        public X509Certificate[] getAcceptedIssuers() {
            return mDefault != null ? mDefault.getAcceptedIssuers() : new X509Certificate[0];
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            if (mDefault == null) {
                throw new CertificateException("no default trust manager");
            }
            mDefault.checkServerTrusted(chain, authType);
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            if (mDefault == null) {
                throw new CertificateException("no default trust manager");
            }
            mDefault.checkClientTrusted(chain, authType);
        }
    }

    /**
     * ResposeInfo
     */
    public static class ResposeInfo {
        /**
         * The stream can be null, for example when an error status has no body.
         */
        private InputStream mInputStream;
        private int mContentLength;
        private int mResponseCode;

        /**
         * Logs the status code of every response it wraps.
         */
        public ResposeInfo(InputStream inputStream, int length, int responseCode) {
            mInputStream = inputStream;
            mContentLength = length;
            mResponseCode = responseCode;
            Log.i(TAG, "responseCode:" + mResponseCode);
        }

        public InputStream getInputStream() {
            return mInputStream;
        }

        public void setInputStream(InputStream inputStream) {
            mInputStream = inputStream;
        }

        public int getContentLength() {
            return mContentLength;
        }

        public void setContentLength(int l) {
            mContentLength = l;
        }

        public int getResponseCode() {
            return mResponseCode;
        }
    }
}
