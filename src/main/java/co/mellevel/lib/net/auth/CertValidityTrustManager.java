/*
 * Wraps the platform's default X509 trust manager so that a server chain passes only if the
 * default check succeeds and the first certificate in the chain is within its validity dates at
 * that moment. The constructor finds the default manager once. Client checks and accepted issuers
 * go straight to it. The server check adds the date test and turns every failure into one
 * CertificateException.
 */
package co.mellevel.lib.net.auth;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class CertValidityTrustManager implements X509TrustManager {

    private final X509TrustManager platformTrustManager;

    /**
     * Initialising the factory with a null KeyStore loads the system's default trust anchors. The
     * first X509 manager returned is kept, and construction fails with GeneralSecurityException if
     * none exists.
     */
    CertValidityTrustManager() throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        X509TrustManager found = null;
        for (TrustManager tm : factory.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                found = (X509TrustManager) tm;
                break;
            }
        }
        if (found == null) {
            throw new GeneralSecurityException("No X509TrustManager available");
        }
        platformTrustManager = found;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        platformTrustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // The date check runs only after chain validation passes. Any exception from either step
        // is caught, including a runtime one from a null or empty chain. It is rethrown as a
        // CertificateException without the cause.
        try {
            platformTrustManager.checkServerTrusted(chain, authType);
            chain[0].checkValidity();
        } catch (Exception e) {
            throw new CertificateException("Server certificate not valid or trusted.");
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return platformTrustManager.getAcceptedIssuers();
    }
}
