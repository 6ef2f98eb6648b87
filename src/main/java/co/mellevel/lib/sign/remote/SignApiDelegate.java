/*
 * Sends sign-in and sign-out requests to the account backend through Retrofit and returns the raw
 * response body as a string, or null on failure. Each attempt builds a new Retrofit instance on
 * the shared HTTP client, with its base URL set to whatever server ProxyServerPool picks at that
 * moment. A 408, any 5xx or an IOException advances the pool's server index before the next
 * attempt. Any other error code returns at once. The pool index is shared state, so failures here
 * also change the server that later callers pick.
 */
package co.mellevel.lib.sign.remote;

import co.mellevel.lib.net.auth.HttpClientHolder;
import co.mellevel.lib.net.auth.StringConverterFactory;
import co.mellevel.lib.server.ProxyServerPool;
import co.mellevel.lib.stat.util.StatLogger;

import java.io.IOException;
import java.util.Map;

import retrofit2.Response;
import retrofit2.Retrofit;

class SignApiDelegate {

    // Tries twice; a timeout, server error or I/O failure moves on to the next server.
    static String login(Map<String, String> header, String body) {
        // The do-while runs the body, then tests --tryCount: 2 becomes 1, so it loops once more; 1
        // becomes 0, so it stops. That allows at most two attempts.
        int tryCount = 2;
        do {
            try {
                // The builder is rebuilt on every pass so that baseUrl reads the server index the
                // previous failure may have advanced.
                Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
                retrofitBuilder.client(HttpClientHolder.getClient());
                retrofitBuilder.addConverterFactory(new StringConverterFactory());
                retrofitBuilder.baseUrl(ProxyServerPool.pickServer());
                Response<String> result = retrofitBuilder
                        .build()
                        .create(SignApiService.class)
                        .login(header, body)
                        .execute();

                // Any 2xx status returns the body produced by the string converter.
                if (result.isSuccessful()) {
                    return result.body();
                }

                int statusCode = result.code();
                // Example: 503 becomes "503", which starts with "5", so the request is logged and
                // retried; 404 falls to the else branch and returns null without trying another
                // server.
                if (statusCode == 408 || String.valueOf(statusCode).startsWith("5")) {
                    if (result.errorBody() != null) {
                        StatLogger.logError("SignApiServiceDelegate", "connection error " + statusCode + "/" + result.errorBody().string());
                    } else {
                        StatLogger.logError("SignApiServiceDelegate", "connection error " + statusCode + "/" + result.message());
                    }
                    ProxyServerPool.advanceServerIndex();
                } else {
                    if (result.errorBody() != null) {
                        StatLogger.logError("SignApiServiceDelegate", "connection error " + statusCode + "/" + result.errorBody().string());
                    } else {
                        StatLogger.logError("SignApiServiceDelegate", "connection error " + statusCode + "/" + result.message());
                    }
                    // Client errors other than 408 are not retried, even if an attempt remains.
                    return null;
                }
            } catch (IOException e) {
                // Catches IOExceptions from execute() and also from reading errorBody().string()
                // in either branch above, then advances the server; the loop retries if an attempt
                // remains.
                ProxyServerPool.advanceServerIndex();
            }
        } while (--tryCount > 0);
        // Reached only after both attempts ended on a retryable status or an IOException.
        return null;
    }

    /**
     * Follows the same retry and server-advance rules as login; the only difference is the
     * SignApiService.logout call.
     */
    static String logout(Map<String, String> header, String body) {
        int tryCount = 2;
        do {
            try {
                Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
                retrofitBuilder.client(HttpClientHolder.getClient());
                retrofitBuilder.addConverterFactory(new StringConverterFactory());
                retrofitBuilder.baseUrl(ProxyServerPool.pickServer());
                Response<String> result = retrofitBuilder
                        .build()
                        .create(SignApiService.class)
                        .logout(header, body)
                        .execute();

                if (result.isSuccessful()) {
                    return result.body();
                }

                int statusCode = result.code();
                if (statusCode == 408 || String.valueOf(statusCode).startsWith("5")) {
                    if (result.errorBody() != null) {
                        StatLogger.logError("SignApiServiceDelegate", "connection error " + statusCode + "/" + result.errorBody().string());
                    } else {
                        StatLogger.logError("SignApiServiceDelegate", "connection error " + statusCode + "/" + result.message());
                    }
                    ProxyServerPool.advanceServerIndex();
                } else {
                    if (result.errorBody() != null) {
                        StatLogger.logError("SignApiServiceDelegate", "connection error " + statusCode + "/" + result.errorBody().string());
                    } else {
                        StatLogger.logError("SignApiServiceDelegate", "connection error " + statusCode + "/" + result.message());
                    }
                    return null;
                }
            } catch (IOException e) {
                ProxyServerPool.advanceServerIndex();
            }
        } while (--tryCount > 0);
        return null;
    }

}
