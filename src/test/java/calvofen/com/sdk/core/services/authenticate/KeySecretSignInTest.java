/*
 * Runs the key/secret provider against a local AuthServer, wired through Wiring as an app would
 * be. It checks sign-in, the headers on signed requests, refresh, and the retry after a refusal.
 * JUnit makes a new instance per test, so each test gets a fresh server, provider and user.
 */
package calvofen.com.sdk.core.services.authenticate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import okhttp3.Headers;
import okhttp3.HttpUrl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Response;

import calvofen.com.sdk.Wiring;
import calvofen.com.sdk.json.UserInfo;
import calvofen.com.sdk.models.TokenResponse;
import calvofen.com.sdk.models.UserTokenResponse;
import calvofen.com.sdk.stub.AuthServer;

/**
 * Key/secret sign-in, identify, request headers and refresh against the server's stand-in, wired
 * as an app wires them.
 */
@RunWith(RobolectricTestRunner.class)
public class KeySecretSignInTest {
    /**
     * The server and the provider share credentials, so the server accepts the provider's token
     * and refresh calls.
     */
    private final AuthServer server = new AuthServer("app", "secret");
    private final KeySecretTokenResponseProvider provider = new KeySecretTokenResponseProvider("app", "secret");
    private final UserInfo user = new UserInfo("external-1");
    private Wiring wiring;

    @Before
    public void wireToTheStandIn() throws Exception {
        // start has to come first because Wiring needs the URL it returns.
        HttpUrl url = server.start();
        wiring = new Wiring(provider, url);
        provider.setUserInfo(user);
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    @Test
    public void retrieveIdentifiesTheUserWithTheIssuedToken() throws Exception {
        UserTokenResponse identified = Wiring.await(provider.retrieve());

        assertNotNull(identified.getUserToken());
        assertEquals(identified.getUserToken(), provider.getToken());
        assertEquals(identified.getJwtUserToken(), provider.getJwtToken());
        // identify is the last request retrieve sends, so its Authorization shows the bearer that
        // retrieve signed it with.
        assertEquals("bearer " + provider.getTokenResponse().getAccessToken(),
                server.lastRequest.getHeader("Authorization"));
    }

    @Test
    public void refreshUsesTheHeldRefreshToken() throws Exception {
        Wiring.await(provider.retrieve());
        TokenResponse held = provider.getTokenResponse();

        TokenResponse fresh = provider.refreshTokenResponse();

        assertEquals("/token/refresh", server.lastRequest.getPath());
        // The body has to carry the refresh token held before the call, and the server mints new
        // random tokens, so the access token changes.
        assertTrue(server.lastRequest.getBody().readUtf8().contains(held.getRefreshToken()));
        assertNotEquals(held.getAccessToken(), fresh.getAccessToken());
    }

    @Test
    public void requestsCarryTheTokensAndTheUserAgent() throws Exception {
        Wiring.await(provider.retrieve());

        wiring.service.identify(user).execute();

        Headers sent = server.lastRequest.getHeaders();
        // identify sends no Authorization of its own, so exactly one value is expected, the one
        // the main client adds. The exact User-Agent depends on the environment Robolectric
        // presents.
        assertEquals(List.of("bearer " + provider.getTokenResponse().getAccessToken()), sent.values("Authorization"));
        assertEquals(provider.getToken(), sent.get("Calvofen-Token"));
        assertEquals(provider.getJwtToken(), sent.get("X-Token"));
        assertEquals("Calvofen/1.1.20 robolectric/robolectric Android 35", sent.get("User-Agent"));
    }

    @Test
    public void aRefusedRequestIsRetriedWithAFreshBearer() throws Exception {
        Wiring.await(provider.retrieve());
        String before = provider.getTokenResponse().getAccessToken();
        provider.resetCalvofenHttp();

        Response<UserTokenResponse> answer = wiring.service.identify(user).execute();

        // A 401 followed by a 200 shows the authenticator retried once, and the last request
        // carries the new bearer. The next identify needs no retry because the fresh token is
        // kept.
        assertEquals(401, answer.raw().priorResponse().code());
        assertEquals(200, answer.code());
        String after = provider.getTokenResponse().getAccessToken();
        assertNotEquals(before, after);
        assertTrue(server.lastRequest.getHeaders().values("Authorization").contains("bearer " + after));
        assertNull(wiring.service.identify(user).execute().raw().priorResponse());
    }
}
