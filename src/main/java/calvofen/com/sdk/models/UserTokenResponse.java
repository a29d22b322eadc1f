package calvofen.com.sdk.models;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * The user that identify answers with: its id and the tokens that the requests carry for it.
 */
public class UserTokenResponse {
    @Nullable
    private String id;
    @Nullable
    @SerializedName("user_token")
    private String userToken;
    @Nullable
    @SerializedName("jwt_user_token")
    private String jwtUserToken;

    @Nullable
    public String getId() {
        return id;
    }

    @Nullable
    public String getUserToken() {
        return userToken;
    }

    @Nullable
    public String getJwtUserToken() {
        return jwtUserToken;
    }
}
