/*
 * Retrofit interface for the three authentication POSTs, each relative to the base URL given to
 * Retrofit. The token and token/refresh calls take the app's Authorization value; identify takes
 * none of its own.
 */
package calvofen.com.sdk.core.network;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;

import calvofen.com.sdk.core.http.RefreshTokenBody;
import calvofen.com.sdk.json.GrandTypeEvent;
import calvofen.com.sdk.json.UserInfo;
import calvofen.com.sdk.models.TokenResponse;
import calvofen.com.sdk.models.UserTokenResponse;

public interface ICalvofenRService {
    @POST("token")
    Call<TokenResponse> getToken(@Header("Authorization") String authorization, @Body GrandTypeEvent body);

    /**
     * Answers with the same TokenResponse shape as the token call, so a refresh and a new grant
     * can be handled alike.
     */
    @POST("token/refresh")
    Call<TokenResponse> refreshToken(@Header("Authorization") String authorization, @Body RefreshTokenBody body);

    /**
     * Marked so that the authenticator, when identify is refused, does not identify again.
     */
    @Headers("Calvofen-Call: identifying")
    @POST("identify")
    Call<UserTokenResponse> identify(@Body UserInfo body);
}
