/*
 * Gson body of the token/refresh call, which sends the held refresh token under the JSON key
 * refresh_token.
 */
package calvofen.com.sdk.core.http;

import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * The body of a refresh call.
 */
public class RefreshTokenBody {
    @NonNull
    @SerializedName("refresh_token")
    private String refreshToken;

    public RefreshTokenBody(@NonNull String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
