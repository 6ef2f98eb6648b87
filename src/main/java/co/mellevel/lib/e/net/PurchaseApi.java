/*
 * Retrofit interface whose path parameter carries the whole relative URL taken from Endpoints.
 * Each method posts a string body and reads a string reply.
 */
package co.mellevel.lib.e.net;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface PurchaseApi {

    @POST("{bonusUrl}")
    Call<String> postBonus(@Path(value = "bonusUrl", encoded = true) String bonusUrl, @Body String bonusInfo);

    @POST("{buyUrl}")
    Call<String> postPurchase(@Path(value = "buyUrl", encoded = true) String buyUrl, @Body String buyInfo);

}
