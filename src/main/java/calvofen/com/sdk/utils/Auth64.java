package calvofen.com.sdk.utils;

import android.support.annotation.NonNull;

import java.nio.charset.StandardCharsets;

import okhttp3.Credentials;

public final class Auth64 {
    private Auth64() {
    }

    /**
     * The Authorization value for the app's credentials: HTTP Basic of "appId:secret".
     */
    @NonNull
    public static String serialize(@NonNull String appId, @NonNull String secret) {
        return Credentials.basic(appId, secret, StandardCharsets.UTF_8);
    }
}
