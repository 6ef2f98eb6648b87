package co.mellevel.lib.net.auth;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

/**
 * The VPN API's calls, relative to the base URL that ProxyServerPool picks. Each posts a JSON string
 * (text/plain) and reads the reply as a string.
 */
public interface AuthApiService {

    /** Device activation: gives the user id and token. */
    @POST("abc/activate/")
    Call<String> authorize(@HeaderMap Map<String, String> headers, @Body String body);

    /** Server list of the activated user. */
    @POST("abc/servers/")
    Call<String> requestServerList(@HeaderMap Map<String, String> headers, @Body String body);

    /** VIP remain query. */
    @POST("abc/remain/")
    Call<String> queryRemain(@HeaderMap Map<String, String> headers, @Body String body);

    /** Ping-result upload. */
    @POST("abc/ping_result/")
    Call<String> sendPingResult(@HeaderMap Map<String, String> headers, @Body String body);

    /** Connection-log report. */
    @POST("abc/conn_log/")
    Call<String> reportConnectionLog(@HeaderMap Map<String, String> headers, @Body String body);
}
