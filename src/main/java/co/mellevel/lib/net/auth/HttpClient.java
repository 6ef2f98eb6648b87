/*
 * Sends the library's authorization, ping, connection-log, remaining-quota and server-list
 * requests as blocking calls and returns the raw response body as a String. Each attempt builds a
 * fresh Retrofit instance on the shared OkHttp client, with a base URL picked from
 * ProxyServerPool. A 408, a 5xx or an IOException advances that pool's index, so the next attempt
 * targets another server. While the VPN is running, ping, log and server-list calls use the pool's
 * bypass servers instead. authorize and requestServerList turn 401/403 into AuthorizeException,
 * and other non-success codes return null at once.
 */
package co.mellevel.lib.net.auth;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.net.AuthorizeException;
import co.mellevel.lib.server.ProxyServerPool;
import co.mellevel.lib.server.VpnUtils;
import co.mellevel.lib.stat.util.AppInfoUtils;
import co.mellevel.lib.stat.util.StatLogger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;
import retrofit2.Retrofit;

public class HttpClient {
    private static final String TAG = "HttpClient";

    /**
     * Posts device details plus a fresh nonce and returns the body of the first successful
     * response. The JSON object and headers map are reused across attempts, with each key
     * overwritten. The result is null when both attempts hit retriable errors or a non-retriable
     * code arrives. JSONException comes from building or updating the JSON.
     */
    public static String authorize(Context context) throws AuthorizeException, JSONException {
        Context appCtx = context.getApplicationContext();
        JSONObject obj = buildDeviceInfo(appCtx);

        Map<String, String> headers = new HashMap<>();
        // The pre-decrement condition gives two attempts. After the first, --retryCount yields 1,
        // which is greater than 0, so the loop runs again. After the second it yields 0 and the
        // loop ends.
        int retryCount = 2;
        do {
            try {
                Retrofit.Builder builder = new Retrofit.Builder();
                builder.client(HttpClientHolder.getClient());
                builder.addConverterFactory(new StringConverterFactory());
                // The server is picked again on every attempt, so an index advance in the previous
                // attempt changes the target here.
                builder.baseUrl(ProxyServerPool.pickServer());
                Retrofit retrofit = builder.build();

                AuthApiService api = retrofit.create(AuthApiService.class);
                // The generator is seeded from the current millisecond time. nextInt(10_000_000)
                // yields 0 to 9,999,999, sent as a decimal string.
                String nonce = String.valueOf(new Random(System.currentTimeMillis()).nextInt(10_000_000));
                obj.put("nonce", nonce);

                // The token is derived from this attempt's nonce, which matches the nonce just
                // written into the body.
                headers.put("X-Auth-Token", VpnUtils.buildAuthToken(appCtx, nonce));
                headers.put("User-Agent", VpnUtils.buildUserAgent(appCtx));
                // execute() blocks the calling thread until a response arrives. Network failures
                // and timeouts land in the IOException catch below.
                Response<String> response = api.authorize(headers, obj.toString()).execute();
                if (response.isSuccessful()) {
                    return response.body();
                }

                int code = response.code();
                // Authorization failures are not retried: the exception leaves the loop at once.
                if (code == 401 || code == 403) {
                    StatLogger.debug(TAG, "unauthorized " + code);
                    throw new AuthorizeException("unauthorized");
                } else if (code == 408 || String.valueOf(code).startsWith("5")) {
                    if (response.errorBody() != null) {
                        // Reading errorBody().string() consumes the body and can throw
                        // IOException, which the catch below handles like a network failure.
                        StatLogger.debug(TAG, "connection error " + code + "/" + response.errorBody().string());
                    } else {
                        StatLogger.debug(TAG, "connection error " + code + "/" + response.message());
                    }
                    ProxyServerPool.advanceServerIndex();
                } else {
                    if (response.errorBody() != null) {
                        StatLogger.debug(TAG, "connection error " + code + "/" + response.errorBody().string());
                    } else {
                        StatLogger.debug(TAG, "connection error " + code + "/" + response.message());
                    }

                    return null;
                }
            } catch (IOException e) {
                // Connection errors, timeouts and TLS handshake failures all surface as
                // IOException, so each of them also rotates to the next server.
                ProxyServerPool.advanceServerIndex();
            }
        } while (--retryCount > 0);

        return null;
    }

    /**
     * Collects the JSON fields sent by authorize. The SIM operator code is added only when a
     * TelephonyManager exists and the value is non-empty. If ANDROID_ID is null or empty, a random
     * UUID replaces it, so that field then differs on every call.
     */
    @SuppressLint("HardwareIds")
    private static JSONObject buildDeviceInfo(Context context) throws JSONException {
        JSONObject obj = new JSONObject();
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            String imsi = telephonyManager.getSimOperator();
            if (!TextUtils.isEmpty(imsi)) obj.put("imsi", imsi);
        }

        String appUuid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(appUuid)) {
            appUuid = UUID.randomUUID().toString();
        }
        obj.put("app_type", VpnUtils.getMetaDataInt(context, "app_type"));
        obj.put("app_uuid", appUuid);
        obj.put("os_name", "Android");
        obj.put("os_ver", android.os.Build.VERSION.RELEASE);
        obj.put("os_lang", Locale.getDefault().toString());
        obj.put("dev_manufacturer", android.os.Build.MANUFACTURER);
        obj.put("dev_model", android.os.Build.MODEL);
        obj.put("app_dist_channel", "google_play");
        obj.put("app_package_name", context.getPackageName());
        obj.put("app_ver_code", AppInfoUtils.getVersionCode(context));
        obj.put("app_ver_name", AppInfoUtils.getVersionName(context));
        obj.put("country", AppInfoUtils.getCountry(context));

        return obj;
    }

    /**
     * Posts a ping result with caller-supplied headers and body. There is no 401/403 branch here,
     * so those codes take the non-retriable path and return null. VPN state is read when picking
     * the URL and read again when advancing. If it changes in between, the index moved belongs to
     * the other pool.
     */
    public static String sendPingResult(Context context, Map<String, String> headers, String body) {
        VpnManager manager = VpnManager.getInstance(context);
        int retryCount = 2;
        do {
            // The bypass pool is used while the VPN runs, and the normal server pool otherwise.
            String url = manager.isVpnRunning() ?
                    ProxyServerPool.pickBypassServer() : ProxyServerPool.pickServer();
            try {
                Retrofit.Builder builder = new Retrofit.Builder();
                builder.client(HttpClientHolder.getClient());
                builder.addConverterFactory(new StringConverterFactory());
                builder.baseUrl(url);
                Retrofit retrofit = builder.build();

                AuthApiService api = retrofit.create(AuthApiService.class);
                Response<String> response = api.sendPingResult(headers, body).execute();
                if (response.isSuccessful()) {
                    return response.body();
                }

                int code = response.code();
                if (code == 408 || String.valueOf(code).startsWith("5")) {
                    if (response.errorBody() != null) {
                        StatLogger.debug(TAG, "connection error " + code + "/" + response.errorBody().string());
                    } else {
                        StatLogger.debug(TAG, "connection error " + code + "/" + response.message());
                    }

                    if (manager.isVpnRunning()) {
                        ProxyServerPool.advanceBypassIndex();
                    } else {
                        ProxyServerPool.advanceServerIndex();
                    }
                } else {
                    if (response.errorBody() != null) {
                        StatLogger.debug(TAG, "connection error " + code + "/" + response.errorBody().string());
                    } else {
                        StatLogger.debug(TAG, "connection error " + code + "/" + response.message());
                    }

                    return null;
                }
            } catch (IOException e) {
                if (manager.isVpnRunning()) {
                    ProxyServerPool.advanceBypassIndex();
                } else {
                    ProxyServerPool.advanceServerIndex();
                }
            }
        } while (--retryCount > 0);

        return null;
    }

    /**
     * Uses the same attempt, retry and pool-selection logic as sendPingResult, posting a
     * connection log instead.
     */
    public static String reportConnectionLog(Context context, Map<String, String> headers, String body) {
        VpnManager manager = VpnManager.getInstance(context);
        int retryCount = 2;
        do {
            String url = manager.isVpnRunning() ?
                    ProxyServerPool.pickBypassServer() : ProxyServerPool.pickServer();
            try {
                Retrofit.Builder builder = new Retrofit.Builder();
                builder.client(HttpClientHolder.getClient());
                builder.addConverterFactory(new StringConverterFactory());
                builder.baseUrl(url);
                Retrofit retrofit = builder.build();

                AuthApiService api = retrofit.create(AuthApiService.class);
                Response<String> response = api.reportConnectionLog(headers, body).execute();
                if (response.isSuccessful()) {
                    return response.body();
                }

                int code = response.code();
                if (code == 408 || String.valueOf(code).startsWith("5")) {
                    if (response.errorBody() != null) {
                        StatLogger.debug(TAG, "connection error " + code + "/" + response.errorBody().string());
                    } else {
                        StatLogger.debug(TAG, "connection error " + code + "/" + response.message());
                    }

                    if (manager.isVpnRunning()) {
                        ProxyServerPool.advanceBypassIndex();
                    } else {
                        ProxyServerPool.advanceServerIndex();
                    }
                } else {
                    if (response.errorBody() != null) {
                        StatLogger.debug(TAG, "connection error " + code + "/" + response.errorBody().string());
                    } else {
                        StatLogger.debug(TAG, "connection error " + code + "/" + response.message());
                    }

                    return null;
                }
            } catch (IOException e) {
                if (manager.isVpnRunning()) {
                    ProxyServerPool.advanceBypassIndex();
                } else {
                    ProxyServerPool.advanceServerIndex();
                }
            }
        } while (--retryCount > 0);

        return null;
    }

    /**
     * Uses only the normal server pool, whatever the VPN state, and needs no Context. 408/5xx
     * responses and IOException advance the server index, and any other failure returns null.
     */
    public static String queryRemain(Map<String, String> headers, String body) {
        int retryCount = 2;
        do {
            try {
                Retrofit.Builder builder = new Retrofit.Builder();
                builder.client(HttpClientHolder.getClient());
                builder.addConverterFactory(new StringConverterFactory());
                builder.baseUrl(ProxyServerPool.pickServer());
                Retrofit retrofit = builder.build();

                AuthApiService api = retrofit.create(AuthApiService.class);
                Response<String> response = api.queryRemain(headers, body).execute();
                if (response.isSuccessful()) {
                    return response.body();
                }

                int code = response.code();
                if (code == 408 || String.valueOf(code).startsWith("5")) {
                    if (response.errorBody() != null) {
                        StatLogger.debug(TAG, "connection error " + code + "/" + response.errorBody().string());
                    } else {
                        StatLogger.debug(TAG, "connection error " + code + "/" + response.message());
                    }

                    ProxyServerPool.advanceServerIndex();
                } else {
                    if (response.errorBody() != null) {
                        StatLogger.debug(TAG, "connection error " + code + "/" + response.errorBody().string());
                    } else {
                        StatLogger.debug(TAG, "connection error " + code + "/" + response.message());
                    }

                    return null;
                }
            } catch (IOException e) {
                ProxyServerPool.advanceServerIndex();
            }
        } while (--retryCount > 0);

        return null;
    }

    /**
     * Combines authorize's 401/403 handling with sendPingResult's VPN-dependent choice of pool.
     */
    public static String requestServerList(Context context, Map<String, String> headers, String body) throws AuthorizeException {
        // newBuilder() derives a client that shares the base client's settings and connection
        // pool. Reads wait up to 20 * 1_000 = 20,000 ms instead of 10 s. The client is built once
        // per call and reused by both attempts.
        OkHttpClient client = HttpClientHolder.getClient().newBuilder()
                .readTimeout(20 * 1_000, TimeUnit.MILLISECONDS)
                .build();

        VpnManager manager = VpnManager.getInstance(context);
        int retryCount = 2;
        do {
            String url = manager.isVpnRunning() ?
                    ProxyServerPool.pickBypassServer() : ProxyServerPool.pickServer();
            try {
                Retrofit.Builder builder = new Retrofit.Builder();
                builder.client(client);
                builder.addConverterFactory(new StringConverterFactory());
                builder.baseUrl(url);
                Retrofit retrofit = builder.build();

                AuthApiService api = retrofit.create(AuthApiService.class);
                Response<String> response = api.requestServerList(headers, body).execute();
                if (response.isSuccessful()) {
                    return response.body();
                }

                int code = response.code();
                if (code == 401 || code == 403) {
                    StatLogger.debug(TAG, "unauthorized " + code);
                    throw new AuthorizeException("unauthorized");
                } else if (code == 408 || String.valueOf(code).startsWith("5")) {
                    if (response.errorBody() != null) {
                        StatLogger.debug(TAG, "connection error " + code + "/" + response.errorBody().string());
                    } else {
                        StatLogger.debug(TAG, "connection error " + code + "/" + response.message());
                    }

                    if (manager.isVpnRunning()) {
                        ProxyServerPool.advanceBypassIndex();
                    } else {
                        ProxyServerPool.advanceServerIndex();
                    }
                } else {
                    if (response.errorBody() != null) {
                        StatLogger.debug(TAG, "connection error " + code + "/" + response.errorBody().string());
                    } else {
                        StatLogger.debug(TAG, "connection error " + code + "/" + response.message());
                    }

                    return null;
                }
            } catch (IOException e) {
                if (manager.isVpnRunning()) {
                    ProxyServerPool.advanceBypassIndex();
                } else {
                    ProxyServerPool.advanceServerIndex();
                }
            }
        } while (--retryCount > 0);

        return null;
    }
}
