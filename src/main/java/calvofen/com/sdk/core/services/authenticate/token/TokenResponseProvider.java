/*
 * Holds the access token and the per-user tokens for the SDK's HTTP clients and attaches them to
 * outgoing requests. configureOkHttpClientBuilder can install an authenticator: on a rejected
 * response it calls the subclass refreshTokenResponse up to five times, identifies the user again
 * if needed, and rebuilds the request. execute and executeIdentify are interceptor bodies that add
 * the bearer and user-token headers. retrieve chains the subclass retrieveTokenResponse with an
 * identify call for the UserInfo given to setUserInfo, caching identify results by external id.
 * initService has to run before any method that reaches the services.
 */
package calvofen.com.sdk.core.services.authenticate.token;

import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import eu.codlab.simplepromise.Promise;
import eu.codlab.simplepromise.solve.ErrorPromise;
import eu.codlab.simplepromise.solve.PromiseExec;
import eu.codlab.simplepromise.solve.PromiseSolver;
import eu.codlab.simplepromise.solve.Solver;

import java.io.IOException;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.Authenticator;
import okhttp3.ConnectionPool;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import retrofit2.Call;
import retrofit2.Callback;

import calvofen.com.sdk.core.network.ICalvofenRService;
import calvofen.com.sdk.json.UserInfo;
import calvofen.com.sdk.models.TokenResponse;
import calvofen.com.sdk.models.UserTokenResponse;

public abstract class TokenResponseProvider {
    public final String TAG = TokenResponseProvider.class.getSimpleName();
    protected static final String HEADER_NAME_AUTHORIZATION = "Authorization";
    private static final String HEADER_CALVOFEN_TOKEN = "Calvofen-Token";
    private static final String HEADER_NAME_XTOKEN = "X-Token";
    private static final String HEADER_USER_AGENT = "User-Agent";
    /**
     * Static, so a single lock is shared by every provider instance, even though each instance has
     * its own responses map.
     */
    private static final ReentrantLock lock = new ReentrantLock();
    /**
     * Prepended to the access token in every bearer header. resetCalvofenHttp makes it non-empty, so
     * the token sent differs from the stored one until reauthenticate clears it.
     */
    private String resetTokenValue = "";

    /**
     * Current access token. It is set by retrieve, by reauthenticate and by subclass constructors,
     * and cleared by cleanUserSession; while it is null, no bearer header is added.
     */
    @Nullable
    protected TokenResponse tokenResponse;

    /**
     * User tokens obtained last. execute copies them into headers, and reauthenticate identifies
     * again only while this is null.
     */
    private UserTokenResponse mUserTokenResponse;
    @Nullable
    private UserInfo mUserInfo;

    /**
     * Used only for the blocking identify call inside the authenticator; service handles token
     * requests and the asynchronous identify.
     */
    private ICalvofenRService serviceSubAuthenticator;
    protected ICalvofenRService service;

    /**
     * Identify results keyed by UserInfo external id. cleanUserSession can also find an entry by
     * the response's own id.
     */
    @NonNull
    private final HashMap<String, UserTokenResponse> responses = new HashMap<>();

    public void resetCalvofenHttp() {
        resetTokenValue = "resetting";
    }

    @Nullable
    public abstract TokenResponse refreshTokenResponse();

    /**
     * Calls refreshTokenResponse up to five times and stops at the first non-null answer. The
     * pauses grow by 200 ms per try (0, 200, 400, 600, 800 ms), including one after the last try,
     * so five failures spend 2 seconds asleep on top of the calls themselves.
     */
    @Nullable
    private TokenResponse multipleRefreshTokenResponseTry() {
        for (int i = 0; i < 5; i++) {
            TokenResponse answer = refreshTokenResponse();

            if (null != answer) {
                return answer;
            }

            pauseBeforeRetry(i);
        }

        return null;
    }

    /**
     * Gets an access token from the subclass and stores it, then identifies mUserInfo through
     * service. If identify gives null, it falls back to the cached entry for the user's external
     * id. The result is stored for request headers and resolves the outer promise; a rejection
     * anywhere in the chain rejects it.
     */
    @NonNull
    public Promise<UserTokenResponse> retrieve() {
        return new Promise<>(new PromiseSolver<UserTokenResponse>() {
            @Override
            public void onCall(@NonNull final Solver<UserTokenResponse> solver) {
                retrieveTokenResponse()
                        .then(new PromiseExec<TokenResponse, UserTokenResponse>() {
                            @Override
                            public void onCall(@Nullable TokenResponse result, @NonNull Solver<UserTokenResponse> s) {
                                Log.d(TAG, "onCall: solver 1 " + result);
                                tokenResponse = result;

                                if (null != mUserInfo) {
                                    s.resolve(retrieveUserTokenResponse(mUserInfo));
                                } else {
                                    // Without user info the chain fails instead of identifying.
                                    s.reject(new IllegalStateException("user info null, disconnected ?"));
                                }
                            }
                        })
                        .then(new PromiseExec<UserTokenResponse, Object>() {
                            @Override
                            public void onCall(@Nullable UserTokenResponse result, @NonNull Solver<Object> s) {
                                Log.d(TAG, "onCall: solver 2 " + result);
                                UserInfo info = mUserInfo;
                                // A null identify result with a known external id is replaced by
                                // any earlier cached response for that user.
                                if (null == result && null != info && null != info.getExternalId()) {
                                    result = getUserTokenResponse(info.getExternalId());
                                    Log.d(TAG, "onCall: we have an info ?! " + result);
                                }

                                mUserTokenResponse = result;
                                solver.resolve(result);
                            }
                        })
                        .error(new ErrorPromise() {
                            @Override
                            public void onError(@NonNull Throwable error) {
                                solver.reject(error);
                            }
                        });
            }
        }
        );
    }

    /**
     * Interceptor body for identify requests. It replaces any Authorization header with the
     * subclass header followed by the bearer token, and adds no user-token headers.
     */
    @Nullable
    public Response executeIdentify(Interceptor.Chain chain, String tag) throws IOException {
        Request.Builder reqBuilder = chain.request().newBuilder();
        if (null != tokenResponse) {
            addHeader(reqBuilder.removeHeader(HEADER_NAME_AUTHORIZATION))
                    .addHeader(HEADER_NAME_AUTHORIZATION, "bearer "+ resetTokenValue + tokenResponse.getAccessToken());
        }

        setUserAgent(reqBuilder);


        Request request = reqBuilder.build();
        dumpHeaders(request);
        return chain.proceed(request);
    }

    /**
     * Interceptor body for regular requests. Unlike executeIdentify, it appends the bearer header
     * without removing an existing Authorization header and without calling addHeader.
     * IOExceptions are rethrown to OkHttp; any other exception is logged and null is returned.
     */
    @Nullable
    public Response execute(Interceptor.Chain chain) throws IOException {
        try {
            Request.Builder reqBuilder = chain.request().newBuilder();
            if (null != tokenResponse) {
                Log.d(TAG, "execute: intercept tokenResponse := " + tokenResponse);
                reqBuilder.addHeader(HEADER_NAME_AUTHORIZATION, "bearer "+ resetTokenValue + tokenResponse.getAccessToken());
            }

            if (null != mUserTokenResponse) {
                // Drops any incoming X-Token so only the stored JWT is sent. Calvofen-Token is added
                // only when non-empty.
                reqBuilder.removeHeader(HEADER_NAME_XTOKEN);

                if(!TextUtils.isEmpty(mUserTokenResponse.getUserToken())) {
                    reqBuilder.addHeader(HEADER_CALVOFEN_TOKEN, mUserTokenResponse.getUserToken());
                }

                // The JWT is checked only for null, so an empty JWT is still sent, unlike
                // Calvofen-Token.
                if (null != mUserTokenResponse.getJwtUserToken()) {
                    reqBuilder.addHeader(HEADER_NAME_XTOKEN, mUserTokenResponse.getJwtUserToken());
                }
            }

            setUserAgent(reqBuilder);


            Request request = reqBuilder.build();
            dumpHeaders(request);
            return chain.proceed(request);
        } catch (Exception e) {
            Log.d(TAG, "execute: ISSUE WHILE EXECUTING " + chain.call().request().toString());
            if (e instanceof IOException) {
                throw e;
            }
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Identifies the user asynchronously. A non-null body is cached under the external id before
     * resolving; an error status gives a null body, which resolves as null rather than rejecting.
     */
    @NonNull
    private Promise<UserTokenResponse> retrieveUserTokenResponse(@NonNull final UserInfo userInfo) {
        return new Promise<>(new PromiseSolver<UserTokenResponse>() {
            @Override
            public void onCall(@NonNull final Solver<UserTokenResponse> solver) {
                Call<UserTokenResponse> user = service.identify(userInfo);

                user.enqueue(new Callback<UserTokenResponse>() {
                    @Override
                    public void onResponse(@NonNull Call<UserTokenResponse> call, @NonNull final retrofit2.Response<UserTokenResponse> response) {
                        final UserTokenResponse token = response.body();

                        if (null != token) {
                            // The static lock keeps this write apart from the map iteration in
                            // cleanUserSession.
                            lock();
                            responses.put(userInfo.getExternalId(), token);
                            unlock();
                        }

                        solver.resolve(token);
                    }

                    @Override
                    public void onFailure(@NonNull Call<UserTokenResponse> call, @NonNull Throwable t) {
                        solver.reject(t);
                    }
                });
            }
        });
    }

    @NonNull
    protected abstract Promise<TokenResponse> retrieveTokenResponse();

    /**
     * Authenticator body that OkHttp calls when the server answers with an authentication
     * challenge. It clears the reset prefix, refreshes the access token and rebuilds the rejected
     * request with the new bearer header; returning null tells OkHttp to stop and deliver the
     * failed response.
     */
    @Nullable
    private Request reauthenticate(Route route, Response response) {
        Log.d(TAG, "reauthenticate the user");
        resetTokenValue = "";

        boolean wasIdentifying = false;
        Headers headers = response.request().headers();
        if (null != headers) {
            // A request counts as identifying when any header value contains "identifying". Such
            // requests skip the identify step and keep their own user-token headers, so an
            // identify request never triggers another identify.
            for (int i = 0; i < headers.size(); i++) {
                String name = headers.name(i);
                String header = headers.get(name);

                if (null != header && header.contains("identifying")) {
                    wasIdentifying = true;
                }
            }
        }

        Request.Builder builder = response.request().newBuilder();
        // Blocks this OkHttp thread for up to five refresh attempts and their pauses.
        TokenResponse token_response = multipleRefreshTokenResponseTry();

        if (null != token_response) {
            this.tokenResponse = token_response;
            Log.d(TAG, "reauthenticate: wasIdentifying:=" + wasIdentifying + " mUserInfos:=" + mUserInfo + " mUserTokenResponse:=" + mUserTokenResponse);
            //we may need to identify !
            if (!wasIdentifying && null != mUserInfo && null == mUserTokenResponse) {
                // Identifies only when no user token is held: the cache first, then a blocking
                // call through serviceSubAuthenticator. A failure here is logged, and the request
                // is still retried with the new access token.
                try {
                    UserTokenResponse result = getUserTokenResponse(mUserInfo.getExternalId());
                    Log.d(TAG, "reauthenticate: already known := " + result);

                    if (null == result) {
                        result = serviceSubAuthenticator.identify(mUserInfo).execute().body();
                    }

                    if (null != result) {
                        Log.d(TAG, "reauthenticate: userTokenResponse storing");
                        lock();
                        responses.put(mUserInfo.getExternalId(), result);
                        unlock();
                        mUserTokenResponse = result;
                    }
                    Log.d(TAG, "reauthenticate: new token := " + mUserTokenResponse);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (wasIdentifying) {
                Log.d(TAG, "reauthenticate: no identify in it since it was identifying the user B)");
            }

            setUserAgent(builder);
            // Rebuilt the same way as in executeIdentify: the subclass header first, then the
            // fresh bearer token, which carries no reset prefix.
            addHeader(builder.removeHeader(HEADER_NAME_AUTHORIZATION)).addHeader(HEADER_NAME_AUTHORIZATION, "bearer " + token_response.getAccessToken());

            if (!wasIdentifying && null != mUserTokenResponse) {
                // The rejected request's user token headers are replaced; a missing value is left
                // out, since OkHttp refuses a null header value.
                builder.removeHeader(HEADER_NAME_XTOKEN)
                        .removeHeader(HEADER_CALVOFEN_TOKEN);

                if (null != mUserTokenResponse.getUserToken()) {
                    builder.addHeader(HEADER_CALVOFEN_TOKEN, mUserTokenResponse.getUserToken());
                }

                if (null != mUserTokenResponse.getJwtUserToken()) {
                    builder.addHeader(HEADER_NAME_XTOKEN, mUserTokenResponse.getJwtUserToken());
                }
            } else {
                Log.d(TAG, "authenticate: no jwt token or wasIdentifying:=" + wasIdentifying);
            }

            return builder.build();
        }
        return null;
    }

    protected abstract @NonNull Request.Builder addHeader(@NonNull Request.Builder builder);

    /**
     * Sleeps 200 ms times the iteration, so the first retry has no pause. An interruption is
     * swallowed and the retry loop goes on.
     */
    private void pauseBeforeRetry(int iteration) {
        try {
            Thread.sleep(200 * iteration);
        } catch (Exception e) {

        }
    }

    /**
     * Has to be set before retrieve, which rejects without it; reauthenticate reads it too.
     */
    public void setUserInfo(@Nullable UserInfo infos) {
        mUserInfo = infos;
    }

    @Nullable
    public TokenResponse getTokenResponse() {
        return tokenResponse;
    }

    @Nullable
    public String getToken() {
        return null != mUserTokenResponse ? mUserTokenResponse.getUserToken() : null;
    }

    @Nullable
    public String getJwtToken() {
        return null != mUserTokenResponse ? mUserTokenResponse.getJwtUserToken() : null;
    }

    /**
     * Has to run before retrieve, a token refresh or any authenticator call, since all of them use
     * these services.
     */
    public void initService(ICalvofenRService service, ICalvofenRService serviceSubAuthenticator) {
        this.service = service;
        this.serviceSubAuthenticator = serviceSubAuthenticator;
    }

    private Authenticator createAuthenticator() {
        return new Authenticator() {
            public Request authenticate(@NonNull Route route, @NonNull Response response) throws IOException {
                return reauthenticate(route, response);
            }
        };
    }

    /**
     * With flagAuthenticator false, rejected responses are not retried, so that client never
     * refreshes. Every client gets a pool of 5 idle connections kept for 45 s, a 3 s ping
     * interval, 15 s read and write timeouts, and a network interceptor that sets the User-Agent
     * again and logs the headers.
     */
    public void configureOkHttpClientBuilder(OkHttpClient.Builder builder, boolean flagAuthenticator) {
        if (flagAuthenticator) {
            builder.authenticator(createAuthenticator());
        }

        builder.connectionPool(new ConnectionPool(5, 45, TimeUnit.SECONDS))
                .retryOnConnectionFailure(true)
                .pingInterval(3, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .addNetworkInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(@NonNull Chain chain) throws IOException {
                        Request.Builder requestBuilder = chain.request().newBuilder();
                        setUserAgent(requestBuilder);
                        Request request = requestBuilder.build();

                        dumpHeaders(request);

                        return chain.proceed(request);
                    }
                });
    }

    /**
     * Returns the cached response for an external id, or null. It takes the static lock and the
     * map's monitor, and releases the lock on both return paths.
     */
    @Nullable
    private UserTokenResponse getUserTokenResponse(@NonNull String id) {
        lock();
        synchronized (responses) {
            if (responses.containsKey(id)) {
                unlock();
                return responses.get(id);
            }
        }
        unlock();

        return null;
    }

    /**
     * Logs the user out by clearing both tokens, then removes the cache entry whose response id
     * equals id, plus any entry keyed by id itself. When several entries match, only the last one
     * found by the iteration is removed.
     */
    public void cleanUserSession(@NonNull String id) {
        Log.d(TAG, "cleanUserSession: clean the information for user " + id);
        //clean up
        Log.d(TAG, "cleanUserSession: clean the session information too");
        tokenResponse = null;
        mUserTokenResponse = null;


        lock();

        try {
            String foundExternalId = null;
            Set<String> keys = responses.keySet();
            for (String key : keys) {
                UserTokenResponse response = responses.get(key);
                if (null != response && id.equals(response.getId())) {
                    foundExternalId = key;
                    Log.d(TAG, "cleanUserSession: user found " + id + " " + foundExternalId);
                }
            }

            synchronized (responses) {
                if (responses.containsKey(foundExternalId)) {
                    responses.remove(foundExternalId);
                }

                if (responses.containsKey(id)) {
                    responses.remove(id);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "cleanUserSession: error while removing user session := " + id);
            e.printStackTrace();
        }
        unlock();
    }

    private void lock() {
        try {
            lock.lock();
        } catch (Exception e) {

        }
    }

    /**
     * Releases only while some thread holds the lock. ReentrantLock.unlock throws
     * IllegalMonitorStateException when the current thread is not the holder, and that exception
     * is swallowed here.
     */
    public void unlock() {
        try {
            if (lock.isLocked()) {
                lock.unlock();
            }
        } catch (Exception e) {

        }
    }

    public static void dumpHeaders(@NonNull Request request) {
        Log.d(TokenResponseProvider.class.getSimpleName(), "dumpHeaders: " + request.method() + " " + request.url() + "\n" + request.headers());
    }

    /**
     * Replaces the User-Agent with SDK name and version, model/device with spaces turned to
     * underscores, and the API level. For example, model "Tab 7", device "tab7" and API 29 give
     * "Calvofen/1.1.20 Tab_7/tab7 Android 29".
     */
    public static Request.Builder setUserAgent(@NonNull Request.Builder request) {
        try {
            String device = Build.MODEL + "/" + Build.DEVICE;
            String deviceWithoutSpace = device.replaceAll(" ", "_");
            String sdkSemVer = "1.1.20";
            String androidVersion = Integer.toString(Build.VERSION.SDK_INT);
            request.removeHeader(HEADER_USER_AGENT)
                    .addHeader(HEADER_USER_AGENT, "Calvofen/" + sdkSemVer + " " + deviceWithoutSpace + " Android " + androidVersion);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return request;
    }
}
