/*
 * Runs three sign-in scenarios in order against a local AuthServer started with the same app
 * credentials, and prints each result after a == prefix. Each scenario builds its own provider and
 * Wiring, so no token state passes between them. The server and the tokens it remembers are
 * shared, and the server is stopped in a finally block.
 */
package calvofen.com.sdk;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import okhttp3.Headers;
import okhttp3.HttpUrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Response;

import calvofen.com.sdk.core.services.authenticate.KeySecretTokenResponseProvider;
import calvofen.com.sdk.core.services.authenticate.OAuthTokenResponseProvider;
import calvofen.com.sdk.json.UserInfo;
import calvofen.com.sdk.models.UserTokenResponse;
import calvofen.com.sdk.stub.AuthServer;

/**
 * The library's start: does an app's part against the authentication server's stand-in and prints
 * each result. Not part of the default test run; the README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * These can be overridden with -Dapp.id and -Dapp.secret. The server and every provider take
     * the same values, so any pair is accepted while both sides agree.
     */
    private final String appId = System.getProperty("app.id", "example-app");
    private final String secret = System.getProperty("app.secret", "example-secret");

    @Test
    public void run() throws Exception {
        AuthServer server = new AuthServer(appId, secret);
        HttpUrl url = server.start();
        try {
            signInWithKeyAndSecret(server, url, System.getProperty("user.first", "first-user"));
            signInWithAppToken(url, System.getProperty("user.second", "second-user"));
            retrieveWithoutUserInfo(url);
        } finally {
            server.stop();
        }
    }

    private void signInWithKeyAndSecret(AuthServer server, HttpUrl url, String externalId) throws Exception {
        KeySecretTokenResponseProvider provider = new KeySecretTokenResponseProvider(appId, secret);
        Wiring wiring = new Wiring(provider, url);
        UserInfo user = new UserInfo(externalId);
        provider.setUserInfo(user);

        // Blocks up to 30 seconds for the sign-in; the user must be set first, or the promise
        // rejects.
        UserTokenResponse identified = Wiring.await(provider.retrieve());
        print("key/secret sign-in of " + externalId + ": user " + identified.getId()
                + "\n  access token " + provider.getTokenResponse().getAccessToken()
                + "\n  user token " + provider.getToken() + "\n  JWT " + provider.getJwtToken());

        // Goes through the main client, whose interceptor adds the provider's headers, so
        // lastRequest shows what a signed request carries.
        wiring.service.identify(user).execute();
        Headers received = server.lastRequest.getHeaders();
        print("headers the server received: Authorization " + received.values("Authorization")
                + "\n  Calvofen-Token " + received.get("Calvofen-Token") + "\n  X-Token " + received.get("X-Token")
                + "\n  User-Agent " + received.get("User-Agent"));

        String before = provider.getTokenResponse().getAccessToken();
        // The server mints new random tokens on every accepted token or refresh call, so the two
        // printed values differ.
        print("refresh: access token " + before + " -> " + provider.refreshTokenResponse().getAccessToken());

        provider.resetCalvofenHttp();
        Response<UserTokenResponse> retried = wiring.service.identify(user).execute();
        // priorResponse is the answer OkHttp received before its authenticator retried, and it is
        // null when no retry happened. This line therefore relies on the reset causing one refusal
        // and one retry.
        print("after resetCalvofenHttp: first answer " + retried.raw().priorResponse().code()
                + ", final status " + retried.code()
                + "\n  retried with Authorization " + server.lastRequest.getHeaders().values("Authorization"));

        // Expected to clear the access token, user token and JWT, so the next print shows null for
        // each.
        provider.cleanUserSession(identified.getId());
        print("after cleanUserSession: access token " + provider.getTokenResponse()
                + ", user token " + provider.getToken() + ", JWT " + provider.getJwtToken());
    }

    private void signInWithAppToken(HttpUrl url, String externalId) throws Exception {
        // The starting token was never issued by the server, so identify is refused with 401 and
        // the callback runs. The callback fetches a real token with the app's credentials and
        // passes it on, or passes on the IOException.
        OAuthTokenResponseProvider provider = new OAuthTokenResponseProvider("never-issued", callback -> {
            print("OAuth: identify refused, the app is asked for a fresh token");
            try {
                callback.ok(Wiring.appToken(url, appId, secret));
            } catch (IOException e) {
                callback.error(e);
            }
        });
        // The instance is dropped because its constructor has already handed both services to the
        // provider, which is all retrieve needs.
        new Wiring(provider, url);
        provider.setUserInfo(new UserInfo(externalId));
        print("OAuth sign-in of " + externalId + " with the app's token " + provider.getTokenResponse().getAccessToken());

        UserTokenResponse identified = Wiring.await(provider.retrieve());
        print("OAuth: user " + identified.getId() + " identified with access token "
                + provider.getTokenResponse().getAccessToken() + "\n  JWT " + provider.getJwtToken());
    }

    private void retrieveWithoutUserInfo(HttpUrl url) throws Exception {
        KeySecretTokenResponseProvider provider = new KeySecretTokenResponseProvider(appId, secret);
        new Wiring(provider, url);
        try {
            // No user is set, so the promise is expected to reject, and its cause is printed.
            Wiring.await(provider.retrieve());
        } catch (ExecutionException e) {
            print("retrieve() without user info: rejected with " + e.getCause());
        }
    }

    private static void print(String line) {
        System.out.println("== " + line);
    }
}
