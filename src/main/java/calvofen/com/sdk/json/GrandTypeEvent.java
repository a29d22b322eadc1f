/*
 * Gson body of the token call, which sends the grant type under grant_type, such as
 * client_credentials in the tests.
 */
package calvofen.com.sdk.json;

import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * The body of a token call.
 */
public class GrandTypeEvent {
    @NonNull
    @SerializedName("grant_type")
    private String grantType;

    public GrandTypeEvent(@NonNull String grantType) {
        this.grantType = grantType;
    }
}
