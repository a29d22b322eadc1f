/*
 * Fetches access tokens for an app identifier and secret pair, sending both through
 * Auth64.serialize as credentials on each token request. The base class calls
 * retrieveTokenResponse asynchronously for the first token, and calls refreshTokenResponse
 * synchronously from its authenticator when the server rejects a request. addHeader is applied
 * each time the base class rebuilds a request's Authorization header. Both token paths use the
 * service field, so initService on the base class has to run first.
 */
package calvofen.com.sdk.core.services.authenticate;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import eu.codlab.simplepromise.Promise;
import eu.codlab.simplepromise.solve.PromiseSolver;
import eu.codlab.simplepromise.solve.Solver;

import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import calvofen.com.sdk.core.http.RefreshTokenBody;
import calvofen.com.sdk.core.services.authenticate.token.TokenResponseProvider;
import calvofen.com.sdk.json.GrandTypeEvent;
import calvofen.com.sdk.models.TokenResponse;
import calvofen.com.sdk.utils.Auth64;

public class KeySecretTokenResponseProvider extends TokenResponseProvider {
    /**
     * Credentials used by both token requests and by addHeader; the public constructor replaces
     * these empty defaults.
     */
    @NonNull
    private String appId = "";
    @NonNull
    private String secret = "";

    // hide this manually
    private KeySecretTokenResponseProvider() {
    }

    public KeySecretTokenResponseProvider(@NonNull String appId, @NonNull String secret) {
        this.appId = appId;
        this.secret = secret;
    }

    /**
     * Tries a refresh-token grant first, but only when the current token carries a refresh token.
     * If that yields nothing, or a response without an access token, it falls back to a new
     * client_credentials grant. Returns null only when the fallback throws; a fallback body is
     * returned as is, even when it is null.
     */
    @Nullable
    @Override
    public TokenResponse refreshTokenResponse() {
        Log.d(TAG, "refreshTokenResponse: calling refreshing token");
        // Reads the base field once, so the null check and the refresh call below see the same
        // token.
        TokenResponse previous = tokenResponse;
        TokenResponse new_token_response = null;

        Call<TokenResponse> token = null;
        String tokenizedCredentials = Auth64.serialize(appId, secret);

        try {
            if (null != previous && null != previous.getRefreshToken()) {
                token = service.refreshToken(
                        tokenizedCredentials,
                        new RefreshTokenBody(previous.getRefreshToken())
                );
            }

            // token stays null when there is no refresh token, so no network call is made here and
            // the fallback below runs.
            if (null != token) {
                new_token_response = token.execute().body();
            }
        } catch (Exception ex) {
            Log.d(TAG, "authenticate: error on refresh token " + ex.getMessage());
            ex.printStackTrace();
        }

        // Exceptions from the refresh call were caught above, so this fallback also covers network
        // failures, not only empty answers.
        if (null == new_token_response || null == new_token_response.getAccessToken()) {
            //attempt if the previous one failed

            try {
                token = service.getToken(
                        tokenizedCredentials,
                        new GrandTypeEvent("client_credentials")
                );

                return token.execute().body();
            } catch (Exception ex) {
                Log.d(TAG, "refreshTokenResponse: second token attempt error");
                ex.printStackTrace();
            }

            return null;
        } else {
            return new_token_response;
        }
    }

    /**
     * Requests a client_credentials token asynchronously. Retrofit calls onResponse for any HTTP
     * status, so an error status resolves with a null body; only transport failures reach
     * onFailure and reject.
     */
    @Override
    @NonNull
    protected Promise<TokenResponse> retrieveTokenResponse() {
        return new Promise<TokenResponse>(new PromiseSolver<TokenResponse>() {
            @Override
            public void onCall(@NonNull final Solver<TokenResponse> solver) {
                Call<TokenResponse> token = service.getToken(
                        Auth64.serialize(appId, secret),
                        new GrandTypeEvent("client_credentials")
                );

                token.enqueue(new Callback<TokenResponse>() {
                    @Override
                    public void onResponse(Call<TokenResponse> call, Response<TokenResponse> response) {
                        Log.d(TAG, "onResponse: " + response.body());
                        solver.resolve(response.body());
                    }

                    @Override
                    public void onFailure(Call<TokenResponse> call, Throwable t) {
                        Log.d(TAG, "onFailure: " + t);
                        t.printStackTrace();
                        solver.reject(t);
                    }
                });
            }
        });
    }

    /**
     * Adds the encoded credentials as an Authorization header; callers in the base class then
     * append their own bearer Authorization value after it.
     */
    @Override
    @NonNull
    protected Request.Builder addHeader(@NonNull Request.Builder builder) {
        return builder.addHeader(HEADER_NAME_AUTHORIZATION, Auth64.serialize(appId, secret));
    }
}
