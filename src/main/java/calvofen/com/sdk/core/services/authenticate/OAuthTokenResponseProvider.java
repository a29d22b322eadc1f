/*
 * Supplies tokens that the host app obtains itself: the initial access token comes from the
 * constructor, and each refresh asks the app through RefreshTokenCallback. refreshTokenResponse
 * blocks the calling thread until the app answers, and it is called from the base class retry loop
 * inside the authenticator. retrieveTokenResponse resolves at once with the constructor token.
 * addHeader adds nothing, so requests carry only the bearer header that the base class builds.
 */
package calvofen.com.sdk.core.services.authenticate;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import eu.codlab.simplepromise.Promise;
import eu.codlab.simplepromise.solve.PromiseSolver;
import eu.codlab.simplepromise.solve.Solver;

import java.util.concurrent.CountDownLatch;

import okhttp3.Request;

import calvofen.com.sdk.core.services.authenticate.token.RefreshTokenCallback;
import calvofen.com.sdk.core.services.authenticate.token.TokenCallback;
import calvofen.com.sdk.core.services.authenticate.token.TokenResponseProvider;
import calvofen.com.sdk.models.TokenResponse;

public class OAuthTokenResponseProvider extends TokenResponseProvider {
    @Nullable
    private final String tokenAccess;
    @NonNull
    private final RefreshTokenCallback tokenRefresh;

    /**
     * Non-null while one refresh is waiting for the app. It is volatile so that the creator's
     * reset to null, made outside the lock, is seen by later callers.
     */
    private volatile CountDownLatch countDownLatch = null;

    /**
     * Seeds the base tokenResponse so bearer headers go out before any retrieve; a null argument
     * still yields a TokenResponse, with a null access token.
     */
    public OAuthTokenResponseProvider(@Nullable String tokenAccess, @NonNull RefreshTokenCallback tokenRefresh) {
        this.tokenAccess = tokenAccess;
        this.tokenRefresh = tokenRefresh;

        this.tokenResponse = new TokenResponse(tokenAccess, null);
    }

    /**
     * Blocks until the app calls ok or error on the callback. await has no timeout, so an app that
     * never answers keeps this thread waiting.
     */
    @Override
    @Nullable
    public TokenResponse refreshTokenResponse() {
        Log.d(TAG, "refreshTokenResponse: call...");
        // One-element array, so the anonymous callback can store its result through a final
        // captured reference.
        final String[] refreshedToken = new String[]{null};
        boolean interrupted = false;

        Log.d(TAG, "refreshTokenResponse: countdown created");

        boolean creator = false;

        // Only the first caller creates the latch and asks the app for a token. Callers arriving
        // while a latch exists wait on it, but their own array is never filled, so they return
        // null and the retry loop calls again. The check and the creation are one step, and each
        // caller waits on the latch it read there, which the creator may clear afterwards.
        CountDownLatch latch;
        synchronized (this) {
            if (null == countDownLatch) {
                creator = true;
                countDownLatch = new CountDownLatch(1);
                // onRequired runs while the lock is held. If the app answers synchronously inside
                // it, the latch is already at zero and await below returns at once.
                tokenRefresh.onRequired(new TokenCallback() {
                    @Override
                    public void ok(@NonNull String token) {
                        Log.d(TAG, "ok: refreshTokenResponse response OK " + token);
                        refreshedToken[0] = token;
                        countDownLatch.countDown();
                    }

                    @Override
                    public void error(@NonNull Throwable throwable) {
                        Log.d(TAG, "ok: refreshTokenResponse response KO " + throwable);
                        refreshedToken[0] = null;
                        throwable.printStackTrace();
                        countDownLatch.countDown();
                    }
                });
            }
            latch = countDownLatch;
        }

        //wait for the response
        Log.d(TAG, "refreshTokenResponse: waiting for countdown latch");
        try {
            // Waits on the local copy, so the creator clearing the field cannot make this call see
            // null.
            latch.await();
        } catch (InterruptedException interruptedException) {
            interruptedException.printStackTrace();
            interrupted = true;
        }

        // Only the creator clears the field, after its own wait ends, so the next call starts a
        // fresh request to the app.
        if (creator) {
            Log.d(TAG, "refreshTokenResponse: releasing");
            countDownLatch = null;
        }

        // An interrupted wait returns null, which the base class retry loop treats as one failed
        // attempt.
        if (interrupted) {
            Log.e(TAG, "refreshTokenResponse: INTERRUPTED");
            return null;
        }

        Log.d(TAG, "refreshTokenResponse: refreshedToken := " + refreshedToken[0]);
        // error() stores null, so an app-reported failure also returns null here.
        if (null != refreshedToken[0]) {
            return new TokenResponse(refreshedToken[0], null);
        } else {
            return null;
        }
    }

    /**
     * Resolves synchronously with the constructor token every time, never with a refreshed one,
     * and never rejects.
     */
    @NonNull
    @Override
    protected Promise<TokenResponse> retrieveTokenResponse() {
        return new Promise<>(new PromiseSolver<TokenResponse>() {
            @Override
            public void onCall(@NonNull Solver<TokenResponse> solver) {
                solver.resolve(new TokenResponse(tokenAccess, null));
            }
        });
    }

    /**
     * Returns the builder untouched, so only the base class bearer header authenticates requests.
     */
    @Override
    @NonNull
    protected Request.Builder addHeader(@NonNull Request.Builder builder) {
        return builder;
    }
}
