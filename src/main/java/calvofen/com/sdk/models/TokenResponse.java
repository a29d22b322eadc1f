/*
 * Holds the access and refresh tokens that Gson parses from a token or refresh answer; either is
 * null when the answer omits it.
 */
package calvofen.com.sdk.models;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * The tokens that the token endpoints answer with.
 */
public class TokenResponse {
    @Nullable
    @SerializedName("access_token")
    private String accessToken;
    @Nullable
    @SerializedName("refresh_token")
    private String refreshToken;

    /**
     * Lets callers build a response by hand, as the tests do when they set the held tokens
     * directly.
     */
    public TokenResponse(@Nullable String accessToken, @Nullable String refreshToken) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    @Nullable
    public String getAccessToken() {
        return accessToken;
    }

    @Nullable
    public String getRefreshToken() {
        return refreshToken;
    }
}
