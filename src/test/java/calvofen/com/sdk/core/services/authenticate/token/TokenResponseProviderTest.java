/*
 * Tests the provider's branches against a MockWebServer with scripted replies. wire queues the
 * replies and builds a Wiring, and the server then hands out one reply per request in arrival
 * order, whatever the path. takeRequest returns the requests in the same order, so each test reads
 * them in the order the provider sent them.
 */
package calvofen.com.sdk.core.services.authenticate.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import calvofen.com.sdk.Wiring;
import calvofen.com.sdk.core.services.authenticate.KeySecretTokenResponseProvider;
import calvofen.com.sdk.core.services.authenticate.OAuthTokenResponseProvider;
import calvofen.com.sdk.json.UserInfo;
import calvofen.com.sdk.models.TokenResponse;
import calvofen.com.sdk.models.UserTokenResponse;

/**
 * The token provider's branches, against a server with queued replies.
 */
@RunWith(RobolectricTestRunner.class)
public class TokenResponseProviderTest {
    /**
     * TOKENS answers a token or refresh call; USER answers identify with id u1, user token ut and
     * JWT jwt.
     */
    private static final String TOKENS = "{\"access_token\":\"a1\",\"refresh_token\":\"r1\"}";
    private static final String USER = "{\"id\":\"u1\",\"user_token\":\"ut\",\"jwt_user_token\":\"jwt\"}";

    private final MockWebServer server = new MockWebServer();
    private final KeySecretTokenResponseProvider keySecret = new KeySecretTokenResponseProvider("app", "secret");

    @After
    public void stop() throws IOException {
        server.shutdown();
    }

    private Wiring wire(TokenResponseProvider provider, String... replies) {
        for (String reply : replies) {
            // A reply made only of digits, such as "400" or "204", becomes an empty answer with
            // that status; anything else becomes a 200 with that text as its body.
            server.enqueue(reply.matches("\\d+") ? new MockResponse().setResponseCode(Integer.parseInt(reply))
                    : new MockResponse().setBody(reply));
        }
        return new Wiring(provider, server.url("/"));
    }

    private Request data(String... headers) {
        return new Request.Builder().url(server.url("/data")).headers(Headers.of(headers)).build();
    }

    /**
     * Queues a token answer and a 204 for identify, so retrieve sees identify answer with no body.
     * The tests expect the cached user in that case, or null when none is cached.
     */
    private UserTokenResponse retrieveWithoutIdentifyBody() throws Exception {
        wire(keySecret, TOKENS, "204");
        return Wiring.await(keySecret.retrieve());
    }

    @Test
    public void refreshFallsBackToClientCredentialsAndGivesNullWhenBothFail() throws Exception {
        // Replies are used in order. The first refresh holds no refresh token, so it goes to
        // /token and gets a0. With r0 held, the 400 from /token/refresh falls back to /token,
        // which answers a1. After that both calls get 400 and the result is null.
        wire(keySecret, "{\"access_token\":\"a0\"}", "400", TOKENS, "400", "400");
        assertEquals("a0", keySecret.refreshTokenResponse().getAccessToken());
        assertEquals("/token", server.takeRequest().getPath());

        // Set directly, from the same package, so the provider has a refresh token to send.
        keySecret.tokenResponse = new TokenResponse("a0", "r0");
        assertEquals("a1", keySecret.refreshTokenResponse().getAccessToken());
        assertTrue(server.takeRequest().getBody().readUtf8().contains("r0"));
        assertEquals("/token", server.takeRequest().getPath());

        assertNull(keySecret.refreshTokenResponse());
    }

    @Test
    public void retrieveRejectsWithoutUserInfo() {
        wire(keySecret, TOKENS);
        // No user was set, so retrieve is expected to reject with an IllegalStateException.
        ExecutionException rejected = assertThrows(ExecutionException.class, () -> Wiring.await(keySecret.retrieve()));
        assertTrue(rejected.getCause() instanceof IllegalStateException);
    }

    @Test
    public void cleanUserSessionClearsTheTokensAndTheCachedUser() throws Exception {
        keySecret.setUserInfo(new UserInfo("external-1"));
        wire(keySecret, TOKENS, USER);
        Wiring.await(keySecret.retrieve());

        keySecret.cleanUserSession("u1");

        assertNull(keySecret.getTokenResponse());
        assertNull(keySecret.getToken());
        assertNull(keySecret.getJwtToken());
        // Cleaning by the user id u1 also drops the cached user, so an identify with no body
        // yields null.
        assertNull(retrieveWithoutIdentifyBody());
    }

    @Test
    public void identifyWithoutBodyUsesTheCachedUserUntilItsExternalIdIsCleaned() throws Exception {
        keySecret.setUserInfo(new UserInfo("external-1"));
        wire(keySecret, TOKENS, USER);
        Wiring.await(keySecret.retrieve());

        assertEquals("u1", retrieveWithoutIdentifyBody().getId());
        // Cleaning by the external id drops the cached user as well.
        keySecret.cleanUserSession("external-1");
        assertNull(retrieveWithoutIdentifyBody());
    }

    @Test
    public void theAuthenticatorGivesUpAfterFiveTries() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        OAuthTokenResponseProvider provider = new OAuthTokenResponseProvider("t1", callback -> {
            asked.incrementAndGet();
            callback.error(new IOException("offline"));
        });

        // Only one reply is queued and the app always errors; the test expects the 401 back after
        // the app has been asked five times.
        assertEquals(401, wire(provider, "401").client.newCall(data()).execute().code());
        assertEquals(5, asked.get());
    }

    @Test
    public void aRefusedIdentifyIsRetriedWithoutIdentifyingAgain() throws Exception {
        OAuthTokenResponseProvider provider = new OAuthTokenResponseProvider("t1", callback -> callback.ok("t2"));
        UserInfo user = new UserInfo("external-1");
        provider.setUserInfo(user);

        // identify carries the Calvofen-Call header, so after the 401 the authenticator retries it
        // with bearer t2 and does not identify again. That makes two requests in all, the second
        // carrying t2 alone.
        assertEquals(200, wire(provider, "401", USER).service.identify(user).execute().code());
        assertEquals(2, server.getRequestCount());
        server.takeRequest();
        assertEquals(List.of("bearer t2"), server.takeRequest().getHeaders().values("Authorization"));
    }

    @Test
    public void aRefusedCallIdentifiesThroughTheSecondServiceAndCarriesTheUserTokens() throws Exception {
        OAuthTokenResponseProvider provider = new OAuthTokenResponseProvider("t1", callback -> callback.ok("t2"));
        provider.setUserInfo(new UserInfo("external-1"));

        // The replies are a 401 for /data, USER for the identify the authenticator sends through
        // the second service, and an empty object for the retried /data.
        assertEquals(200, wire(provider, "401", USER, "{}").client.newCall(data()).execute().code());
        server.takeRequest();
        RecordedRequest identify = server.takeRequest();
        assertEquals("/identify", identify.getPath());
        assertEquals(List.of("bearer t2"), identify.getHeaders().values("Authorization"));
        RecordedRequest retried = server.takeRequest();
        assertEquals("/data", retried.getPath());
        assertEquals("ut", retried.getHeader("Calvofen-Token"));
        assertEquals("jwt", retried.getHeader("X-Token"));
    }

    @Test
    public void aRefusedCallIsRetriedWhenIdentifyGaveNoUserToken() throws Exception {
        OAuthTokenResponseProvider provider = new OAuthTokenResponseProvider("t1", callback -> callback.ok("t2"));
        provider.setUserInfo(new UserInfo("external-1"));

        // identify answers with an id but no user token; the retry is still expected to go ahead
        // and succeed.
        assertEquals(200, wire(provider, "401", "{\"id\":\"u1\"}", "{}").client.newCall(data()).execute().code());
    }

    @Test
    public void executeAppendsAuthorizationWhereExecuteIdentifyReplacesIt() throws Exception {
        OAuthTokenResponseProvider provider = new OAuthTokenResponseProvider("t1", callback -> callback.ok("t2"));
        provider.setUserInfo(new UserInfo("external-1"));
        // The first reply answers retrieve's identify with an empty user token; the next two
        // answer the two /data calls.
        Wiring wiring = wire(provider, "{\"id\":\"u1\",\"user_token\":\"\",\"jwt_user_token\":\"jwt\"}", "{}", "{}");
        Wiring.await(provider.retrieve());
        server.takeRequest();
        Request incoming = data("Authorization", "app", "X-Token", "stale");

        wiring.client.newCall(incoming).execute().close();
        wiring.identifyClient.newCall(incoming).execute().close();

        RecordedRequest signed = server.takeRequest();
        // The main client appends its bearer after the incoming app value, replaces the stale
        // X-Token with the JWT, and sends no Calvofen-Token for the empty user token. The identify
        // client leaves only its bearer in Authorization.
        assertEquals(List.of("app", "bearer t1"), signed.getHeaders().values("Authorization"));
        assertEquals(List.of("jwt"), signed.getHeaders().values("X-Token"));
        assertNull(signed.getHeader("Calvofen-Token"));
        assertEquals(List.of("bearer t1"), server.takeRequest().getHeaders().values("Authorization"));
    }
}
