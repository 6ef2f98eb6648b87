package co.mellevel.lib.strongswan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP fetches that charon asks for through JNI (e.g. CRL or OCSP while checking the server's
 * certificate). Enabled while a connection is being set up; disabled, every fetch fails (null).
 */
public class SimpleFetcher {
    private static volatile boolean enabled = true;

    public static void enable() {
        enabled = true;
    }

    public static void disable() {
        enabled = false;
    }

    /** GET, or POST of data with the given content type; the body on 2xx, else null. */
    public static byte[] fetch(String uri, byte[] data, String contentType) {
        if (!enabled) {
            return null;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(uri).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (data != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(data);
                }
            }
            if (conn.getResponseCode() / 100 != 2) {
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    body.write(buf, 0, n);
                }
            }
            return body.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
