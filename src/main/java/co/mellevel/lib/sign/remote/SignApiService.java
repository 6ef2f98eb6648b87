package co.mellevel.lib.sign.remote;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

// The account server's sign-in (restore) and sign-out calls; both post the JSON body with the signed headers.
interface SignApiService {

    @POST("mms/account/v1/oauth/login")
    Call<String> login(@HeaderMap Map<String, String> headers, @Body String body);

    @POST("mms/account/v1/oauth/logout")
    Call<String> logout(@HeaderMap Map<String, String> headers, @Body String body);
}
