/*
 * Lazily builds one process-wide OkHttpClient with 10-second timeouts and a TLS setup that checks
 * server chains through CertValidityTrustManager. getClient uses double-checked locking on the
 * volatile field, so concurrent first callers create one client and later calls skip the lock.
 */
package co.mellevel.lib.net.auth;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;

public class HttpClientHolder {
    static volatile boolean certificateCheckEnabled;
    private static volatile OkHttpClient client;

    private HttpClientHolder() {

    }

    public static OkHttpClient getClient() {
        if (client == null) {
            synchronized (HttpClientHolder.class) {
                if (client == null) {
                    client = createClient(true);
                }
            }
        }
        return client;
    }

    /**
     * If any step throws, for example when no trust manager or TLS context is available, the whole
     * configuration is dropped. A default OkHttpClient is returned instead, without these timeouts
     * or TLS settings.
     */
    private static OkHttpClient createClient(boolean withTlsSetup) {
        OkHttpClient client;
        try {
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            clientBuilder.connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS);

            if (withTlsSetup) {
                ConnectionSpec.Builder cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS);
                // Limits negotiation to TLS 1.2, 1.1 and 1.0, while keeping the cipher suites
                // copied from MODERN_TLS.
                cs.tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_1, TlsVersion.TLS_1_0);
                CertValidityTrustManager manager = new CertValidityTrustManager();
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, new TrustManager[]{manager}, null);
                TlsSocketFactory tlsSocketFactory = new TlsSocketFactory(context.getSocketFactory());
                clientBuilder.connectionSpecs(Collections.singletonList(cs.build()))
                        .sslSocketFactory(tlsSocketFactory, manager);
            }

            client = clientBuilder.build();
        } catch (Exception e1) {
            client = new OkHttpClient();
        }
        return client;
    }

}
