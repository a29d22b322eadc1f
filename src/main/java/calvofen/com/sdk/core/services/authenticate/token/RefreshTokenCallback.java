package calvofen.com.sdk.core.services.authenticate.token;

import android.support.annotation.NonNull;

/**
 * Implemented by the app: asked for a fresh access token when the one it supplied is refused.
 */
public interface RefreshTokenCallback {
    void onRequired(@NonNull TokenCallback callback);
}
