package co.mellevel.lib.sign.remote;

import co.mellevel.lib.net.http.HttpClientFactory;
import co.mellevel.lib.net.http.StringConverterFactory;
import co.mellevel.lib.server.ProxyServerPool;
import co.mellevel.lib.stat.util.StatLogger;

import java.io.IOException;
import java.util.Map;

import retrofit2.D;
import retrofit2.F;

class SignApiDelegate {

    // Tries twice; a timeout, server error or I/O failure moves on to the next server.
    static String postSignedRequest(Map<String, String> header, String body) {
        int tryCount = 2;
        do {
            try {
                F.a_2 retrofitBuilder = new F.a_2();
                retrofitBuilder.a(HttpClientFactory.getClient());
                retrofitBuilder.a(new StringConverterFactory());
                retrofitBuilder.a(ProxyServerPool.pickServer());
                D result = retrofitBuilder
                        .a()
                        .a(SignApiService.class)
                        .post(header, body)
                        .execute();

                if (result.d()) {
                    return (String) result.a();
                }

                int statusCode = result.b();
                if (statusCode == 408 || String.valueOf(statusCode).startsWith("5")) {
                    if (result.c() != null) {
                        StatLogger.logError("SignApiServiceDelegate", "connection error " + statusCode + "/" + result.c().string());
                    } else {
                        StatLogger.logError("SignApiServiceDelegate", "connection error " + statusCode + "/" + result.e());
                    }
                    ProxyServerPool.advanceServerIndex();
                } else {
                    if (result.c() != null) {
                        StatLogger.logError("SignApiServiceDelegate", "connection error " + statusCode + "/" + result.c().string());
                    } else {
                        StatLogger.logError("SignApiServiceDelegate", "connection error " + statusCode + "/" + result.e());
                    }
                    return null;
                }
            } catch (IOException e) {
                ProxyServerPool.advanceServerIndex();
            }
        } while (--tryCount > 0);
        return null;
    }

    static String getSignedRequest(Map<String, String> header, String body) {
        int tryCount = 2;
        do {
            try {
                F.a_2 retrofitBuilder = new F.a_2();
                retrofitBuilder.a(HttpClientFactory.getClient());
                retrofitBuilder.a(new StringConverterFactory());
                retrofitBuilder.a(ProxyServerPool.pickServer());
                D result = retrofitBuilder
                        .a()
                        .a(SignApiService.class)
                        .get(header, body)
                        .execute();

                if (result.d()) {
                    return (String) result.a();
                }

                int statusCode = result.b();
                if (statusCode == 408 || String.valueOf(statusCode).startsWith("5")) {
                    if (result.c() != null) {
                        StatLogger.logError("SignApiServiceDelegate", "connection error " + statusCode + "/" + result.c().string());
                    } else {
                        StatLogger.logError("SignApiServiceDelegate", "connection error " + statusCode + "/" + result.e());
                    }
                    ProxyServerPool.advanceServerIndex();
                } else {
                    if (result.c() != null) {
                        StatLogger.logError("SignApiServiceDelegate", "connection error " + statusCode + "/" + result.c().string());
                    } else {
                        StatLogger.logError("SignApiServiceDelegate", "connection error " + statusCode + "/" + result.e());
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
