/*
 * Tests the OAuth provider, which starts from an access token the app supplies and gets new ones
 * only by asking the app through RefreshTokenCallback. The first test signs in against AuthServer;
 * the other two call refreshTokenResponse with no server.
 */
package calvofen.com.sdk.core.services.authenticate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import calvofen.com.sdk.Wiring;
import calvofen.com.sdk.core.services.authenticate.token.TokenCallback;
import calvofen.com.sdk.json.UserInfo;
import calvofen.com.sdk.models.TokenResponse;
import calvofen.com.sdk.models.UserTokenResponse;
import calvofen.com.sdk.stub.AuthServer;

@RunWith(RobolectricTestRunner.class)
public class OAuthTokenResponseProviderTest {
    @Test
    public void retrieveIdentifiesWithTheAppsToken() throws Exception {
        AuthServer server = new AuthServer("app", "secret");
        HttpUrl url = server.start();
        String token = Wiring.appToken(url, "app", "secret");
        // The token was issued by the server, so identify should succeed at once; the callback
        // only errors, since the app is not meant to be asked.
        OAuthTokenResponseProvider provider = new OAuthTokenResponseProvider(token,
                callback -> callback.error(new IllegalStateException("the app is not asked")));
        new Wiring(provider, url);
        provider.setUserInfo(new UserInfo("external-1"));

        UserTokenResponse identified = Wiring.await(provider.retrieve());

        assertEquals(identified.getUserToken(), provider.getToken());
        assertEquals("bearer " + token, server.lastRequest.getHeader("Authorization"));
        server.stop();
    }

    @Test
    public void refreshGivesTheAppsTokenOrNullOnItsError() {
        assertEquals("fresh", new OAuthTokenResponseProvider("old", callback -> callback.ok("fresh"))
                .refreshTokenResponse().getAccessToken());
        // An error from the app becomes a null result, not an exception.
        assertNull(new OAuthTokenResponseProvider("old", callback -> callback.error(new IOException("offline")))
                .refreshTokenResponse());
    }

    @Test
    public void theAppIsAskedOnceWhileACallerWaitsForItsAnswer() throws Exception {
        BlockingQueue<TokenCallback> asked = new LinkedBlockingQueue<>();
        // asked::add leaves each callback unanswered, so the first caller stays blocked inside
        // refreshTokenResponse until the test answers.
        OAuthTokenResponseProvider provider = new OAuthTokenResponseProvider("old", asked::add);
        TokenResponse[] answers = new TokenResponse[2];
        Thread first = new Thread(() -> answers[0] = provider.refreshTokenResponse());
        Thread waiter = new Thread(() -> answers[1] = provider.refreshTokenResponse());

        first.start();
        TokenCallback callback = asked.poll(10, TimeUnit.SECONDS);
        waiter.start();
        // Waits until the second caller is parked waiting for the first caller's answer, or has
        // ended, before the test answers.
        while (waiter.isAlive() && waiter.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        callback.ok("fresh");
        first.join(10_000);
        waiter.join(10_000);

        // The first caller gets the app's token and the waiting caller gets null, and the queue
        // stays empty, so the app was asked only once.
        assertEquals("fresh", answers[0].getAccessToken());
        assertNull(answers[1]);
        assertTrue(asked.isEmpty());
    }
}
