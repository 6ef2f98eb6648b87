/*
 * Checks TLS hostnames with OkHttp's verifier, and rejects a null hostname without calling it.
 */
package co.mellevel.lib.net.auth;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import okhttp3.internal.tls.OkHostnameVerifier;

final class NonNullHostnameVerifier implements HostnameVerifier {

    @Override
    public boolean verify(String hostname, SSLSession session) {
        if (hostname != null) {
            return OkHostnameVerifier.INSTANCE.verify(hostname, session);
        }
        // Null hostname reaches here: the connection fails verification.
        return false;
    }
}
