package calvofen.com.sdk.core.services.authenticate.token;

import android.support.annotation.NonNull;

/**
 * How the app answers a RefreshTokenCallback: with a fresh access token, or with the error.
 */
public interface TokenCallback {
    void ok(@NonNull String token);

    void error(@NonNull Throwable throwable);
}
