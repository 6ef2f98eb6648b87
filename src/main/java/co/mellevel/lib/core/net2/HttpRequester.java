/*
 * Sends JSON POST requests over HttpURLConnection and returns the response body as a UTF-8 string.
 * post serialises the body and goes through postBytes to doPost, which opens a connection with
 * openConnection, writes the bytes and reads the reply with readFully, unzipping gzip responses.
 * The first connection lazily builds an SSL socket factory backed by CertificateChecker and
 * installs it, with a hostname verifier wrapper, as the process-wide HttpsURLConnection defaults,
 * so later HTTPS connections elsewhere in the app use them too. The debug, tag and verifyCerts
 * fields are read by CertificateChecker, and getInstance hands out one lazily created instance.
 */
package co.mellevel.lib.core.net2;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequester {
    private static HttpRequester instance;

    /**
     * Null until the first openConnection call, then built once and reused for the rest of the
     * object's life.
     */
    private SSLSocketFactory sslSocketFactory;

    /**
     * Package-private so CertificateChecker can read them. debug switches on logging here and in
     * the checker, and verifyCerts adds the leaf validity check.
     */
    boolean debug = false;
    String tag = HttpRequester.class.getSimpleName();
    boolean verifyCerts = false;

    public static HttpRequester getInstance() {
        if (instance == null) {
            synchronized (HttpRequester.class) {
                if (instance == null) {
                    instance = new HttpRequester();
                }
            }
        }

        return instance;
    }


    /**
     * Returns the body only for HTTP 200. For example, an IOException on attempt 0 raises attempt
     * to 1 and the loop runs again; a second IOException ends the loop and is thrown. With a null
     * body no method is set, so HttpURLConnection's default GET is sent.
     */
    private String doPost(String url, Map<String, String> params, byte[] body, String contentType) throws URISyntaxException, IOException {
        IOException lastError = null;
        int attempt = 0;

        // at most 2 attempts; only I/O failures are retried
        do {
            InputStream inputStream = null;
            DataOutputStream dataOutputStream = null;
            try {
                HttpURLConnection connection = openConnection(url, params);
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    connection.setUseCaches(false);
                    connection.setInstanceFollowRedirects(true);
                    connection.setRequestMethod("POST");
                    // A null contentType falls back to form encoding. post always passes a JSON
                    // type.
                    connection.setRequestProperty("Content-Type", contentType != null ? contentType : "application/x-www-form-urlencoded");

                    // getOutputStream connects, so every request property and the method must be
                    // set before this line.
                    dataOutputStream = new DataOutputStream(connection.getOutputStream());
                    dataOutputStream.write(body);
                    dataOutputStream.flush();
                }

                // Sends the request if it has not been sent yet and blocks until the status line
                // arrives or the read timeout expires.
                int status = connection.getResponseCode();

                if (debug) {
                    Log.d(tag, "Request response Code: " + status);
                }
                if (status != HttpURLConnection.HTTP_OK) {
                    // a non-200 answer is not retried
                    lastError = new IOException("Request response code:" + status);
                    break;
                }

                inputStream = new BufferedInputStream(connection.getInputStream());
                // getContentEncoding is null when the header is absent. Calling equalsIgnoreCase
                // on the literal avoids a NullPointerException.
                if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                    inputStream = new GZIPInputStream(inputStream);
                }
                // Always decodes as UTF-8, whatever charset the response declares.
                return new String(readFully(inputStream), "UTF-8");
            } catch (IOException e) {
                lastError = e;
            } catch (Throwable th) {
                if (debug) {
                    Log.w(tag, "Request " + url + " exception:\r\n" + th.getMessage());
                }
                // Non-I/O failures, such as the KeyManagementException from openConnection or a
                // ClassCastException, are rewrapped at once without a retry. Their message may be
                // null.
                throw new IOException(th.getMessage());
            } finally {
                // Runs on every attempt, including the return path, so each attempt's streams are
                // closed before the next one opens.
                closeQuietly(inputStream);
                closeQuietly(dataOutputStream);
            }
        } while (++attempt < 2);
        // lastError is non-null here: either a non-200 status set it before the break, or both
        // attempts ended in an IOException.
        throw lastError;
    }

    public String post(String url, Map<String, String> params, JSONObject reqBody) throws URISyntaxException, JSONException, IOException {
        // A null body is sent as "{}".
        if (reqBody == null) {
            reqBody = new JSONObject();
        }
        if (debug) {
            Log.d(tag, "POSTING to:" + url);
            Log.v(tag, reqBody.toString());
        }
        String response = postBytes(url, params, reqBody.toString().getBytes("UTF-8"), "application/json; charset=utf-8");
        if (debug) {
            Log.d(tag, "RESPONSE:" + response);
        }
        return response;
    }

    private String postBytes(String url, Map<String, String> headers, byte[] body, String contentType) throws URISyntaxException, IOException {
        return doPost(url, headers, body, contentType);
    }

    /**
     * Opens a connection with the shared TLS setup, fixed timeouts,
     * the library's user agent and the given request headers.
     */
    private HttpURLConnection openConnection(String address, Map<String, String> map) throws KeyManagementException, NoSuchAlgorithmException, IOException {

        if (null == sslSocketFactory) {
            sslSocketFactory = createSocketFactory();

            // install the sslSocketFactory as the default factory
            HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
            // Captures the verifier that is default at this moment as the fallback, so host name
            // matching still follows it.
            HttpsURLConnection.setDefaultHostnameVerifier(new NonNullHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier()));
        }

        URL url = new URL(address);
        URLConnection connection = url.openConnection();
        // The cast assumes an http or https URL. Another scheme would throw ClassCastException,
        // which doPost rewraps as IOException.
        HttpURLConnection httpUrlConnection = (HttpURLConnection) connection;
        // 10 000 ms each for connecting and for every blocking read, so a single attempt can wait
        // about 10 s to connect plus 10 s per stalled read.
        httpUrlConnection.setReadTimeout(10000);
        httpUrlConnection.setConnectTimeout(10000);
        // Caller headers are applied after this, and setRequestProperty replaces existing values,
        // so a "User-Agent" entry in the map overrides this value.
        httpUrlConnection.setRequestProperty("User-Agent", "All-Connected");

        if (null != map) {
            Iterator<String> iterator = map.keySet().iterator();

            while (iterator.hasNext()) {
                String key = iterator.next();
                httpUrlConnection.setRequestProperty(key, map.get(key));
            }
        }

        return httpUrlConnection;
    }

    /**
     * read InputStream contents to a byte array
     */
    private static byte[] readFully(InputStream inputStream) throws IOException {
        // An empty stream yields a zero-length array. Otherwise the result is trimmed to exactly
        // the bytes read.
        byte[] EMPTY_BYTES = new byte[0];
        byte[] bytes = EMPTY_BYTES;
        int i = 0;
        while (true) {
            // Caps the total at Integer.MAX_VALUE bytes; the Math.min below keeps i +
            // remainingToRead from overflowing.
            if (i < Integer.MAX_VALUE) {
                int remainingToRead = 0;

                if (i >= bytes.length) {
                    // Growth when full: from length 0 the buffer becomes 1024; full at 1024 it
                    // becomes 1024 + 2048 = 3072; then 3072 + 4096 = 7168, roughly doubling each
                    // time.
                    remainingToRead = Math.min(Integer.MAX_VALUE - i, bytes.length + 1024);
                    if (bytes.length < i + remainingToRead) {
                        bytes = Arrays.copyOf(bytes, i + remainingToRead);
                    }
                } else {
                    // A short read leaves space, so the next read fills the rest of the current
                    // buffer before it grows again.
                    remainingToRead = bytes.length - i;
                }

                int read = inputStream.read(bytes, i, remainingToRead);
                // -1 marks end of stream. The buffer is then cut down to the i bytes actually
                // filled.
                if (read < 0) {
                    if (bytes.length != i) {
                        bytes = Arrays.copyOf(bytes, i);
                    }
                    break;
                } else {
                    i += read;
                }
            } else {
                break;
            }
        }
        return bytes;
    }

    private SSLSocketFactory createSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext sslContext = javax.net.ssl.SSLContext.getInstance("SSL");
        // The checker receives this requester so it reads the current verifyCerts and debug values
        // at handshake time.
        TrustManager[] trustManagers = new TrustManager[]{new CertificateChecker(this)};
        sslContext.init(null, trustManagers, new SecureRandom());
        return sslContext.getSocketFactory();
    }

    /**
     * Close errors are only printed, so a failing close neither hides the response nor stops the
     * other stream from being closed.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }

    /**
     * Rejects null host names and otherwise defers to the previously installed verifier.
     */
    private static class NonNullHostnameVerifier implements HostnameVerifier {
        private final HostnameVerifier fallback;

        NonNullHostnameVerifier(HostnameVerifier fallback) {
            this.fallback = fallback;
        }

        @Override
        public boolean verify(String hostname, SSLSession session) {
            // The && short-circuits, so the fallback is never called with a null host.
            return hostname != null && fallback.verify(hostname, session);
        }
    }
}
