/*
 * Posts a string body to the bonus or purchase path that ServiceFactory chooses, using a server
 * picked from ProxyServerPool. Each attempt builds a fresh Retrofit on the shared HttpClientHolder
 * client with a string converter. The calls block until a reply arrives, so callers must run them
 * off the main thread.
 */
package co.mellevel.lib.e.net;

import co.mellevel.lib.net.auth.HttpClientHolder;
import co.mellevel.lib.net.auth.StringConverterFactory;
import co.mellevel.lib.server.ProxyServerPool;
import co.mellevel.lib.e.config.ServiceFactory;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

public class RequestHelper {


    public static String queryBonus(String bonusInfo) {
        String requestUrl = ServiceFactory.getService().getBonusUrl();
        // Because of the pre-decrement test, the body runs exactly twice: 2 becomes 1 and loops,
        // then 1 becomes 0 and stops.
        int retryLimit = 2;
        do {
            try {
                String baseSv = ProxyServerPool.pickServer();
                Retrofit.Builder builder = new Retrofit.Builder();
                builder.client(HttpClientHolder.getClient());
                builder.addConverterFactory(new StringConverterFactory());
                builder.baseUrl(baseSv);
                Call<String> call = builder.build().create(PurchaseApi.class).postBonus(requestUrl, bonusInfo);
                Response<String> res = call.execute();
                if (res.isSuccessful()) {
                    return res.body();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached on a non-2xx reply or an IOException; it moves the pool's index before the
            // next pickServer call.
            ProxyServerPool.advanceServerIndex();
        } while (--retryLimit > 0);

        // A null result means both attempts failed; other runtime exceptions are not caught and
        // reach the caller.
        return null;
    }

    public static String queryPurchase(String payInfo) {
        String requestUrl = ServiceFactory.getService().getBuyUrl();

        int retryLimit = 2;
        do {
            try {
                String baseSv = ProxyServerPool.pickServer();
                Retrofit.Builder builder = new Retrofit.Builder();
                builder.client(HttpClientHolder.getClient());
                builder.addConverterFactory(new StringConverterFactory());
                builder.baseUrl(baseSv);
                Call<String> call = builder.build().create(PurchaseApi.class).postPurchase(requestUrl, payInfo);
                Response<String> res = call.execute();
                if (res.isSuccessful()) {
                    return res.body();
                }
            } catch (IOException e) {
            }
            ProxyServerPool.advanceServerIndex();
        } while (--retryLimit > 0);

        return null;
    }

}
