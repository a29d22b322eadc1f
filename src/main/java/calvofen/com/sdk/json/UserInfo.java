/*
 * Names the app's user to identify: Gson sends the external id under external_id, and the getter
 * returns it unchanged.
 */
package calvofen.com.sdk.json;

import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * The app's user, sent to identify.
 */
public class UserInfo {
    @NonNull
    @SerializedName("external_id")
    private String externalId;

    public UserInfo(@NonNull String externalId) {
        this.externalId = externalId;
    }

    @NonNull
    public String getExternalId() {
        return externalId;
    }
}
