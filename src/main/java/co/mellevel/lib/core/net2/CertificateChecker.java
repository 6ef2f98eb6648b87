/*
 * Validates server certificate chains for the TLS context that HttpRequester builds. When the
 * requester's verifyCerts flag is set, it first rejects a leaf certificate outside its validity
 * dates. It then passes the chain to the platform's default X509 trust manager, which is looked up
 * again on every check.
 */
package co.mellevel.lib.core.net2;

import android.util.Log;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Certificate checker for server side.
 * <p>
 * Server chains are validated against the platform's trusted roots; when
 * {@code verifyCerts} is set, the leaf certificate's validity period is checked as well.
 */
class CertificateChecker implements X509TrustManager {
    /**
     * Read at each check rather than copied, so changing verifyCerts, debug or tag on the
     * requester affects later handshakes.
     */
    final HttpRequester requester;

    CertificateChecker(HttpRequester httpRequester) {
        requester = httpRequester;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (requester.verifyCerts && requester.debug) {
            Log.w(requester.tag, "Client certificate checking:" + authType);
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (requester.verifyCerts) {
            try {
                // chain[0] is the leaf certificate. Any failure here, including an index error on
                // an empty chain, is reported with the same generic message, and the original
                // cause is dropped.
                chain[0].checkValidity();
            } catch (Exception e) {
                throw new CertificateException("Server certificate not valid or trusted.");
            }
        }
        platformTrustManager().checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return null;
    }

    /**
     * Looks up the system's default X509 trust manager.
     */
    private static X509TrustManager platformTrustManager() throws CertificateException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default trusted roots.
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
        // Reached only when the factory offers no X509 trust manager.
        throw new CertificateException("No default X509 trust manager available.");
    }
}
