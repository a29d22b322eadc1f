package calvofen.com.sdk;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import eu.codlab.simplepromise.Promise;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import calvofen.com.sdk.core.network.ICalvofenRService;
import calvofen.com.sdk.core.services.authenticate.token.TokenResponseProvider;
import calvofen.com.sdk.json.GrandTypeEvent;
import calvofen.com.sdk.utils.Auth64;

/**
 * Wires a provider as an app does, for the example and the tests: a main client with the
 * authenticator that signs each request, and a second one without it for identify.
 */
public class Wiring {
    public final OkHttpClient client;
    public final OkHttpClient identifyClient;
    public final ICalvofenRService service;

    public Wiring(TokenResponseProvider provider, HttpUrl baseUrl) {
        OkHttpClient.Builder main = new OkHttpClient.Builder().addInterceptor(provider::execute);
        provider.configureOkHttpClientBuilder(main, true);
        OkHttpClient.Builder other = new OkHttpClient.Builder()
                .addInterceptor(chain -> provider.executeIdentify(chain, "identify"));
        provider.configureOkHttpClientBuilder(other, false);
        client = main.build();
        identifyClient = other.build();
        service = service(client, baseUrl);
        provider.initService(service, service(identifyClient, baseUrl));
    }

    public static ICalvofenRService service(OkHttpClient client, HttpUrl baseUrl) {
        return new Retrofit.Builder().baseUrl(baseUrl).client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build().create(ICalvofenRService.class);
    }

    /**
     * What an app's backend does for an OAuthTokenResponseProvider: a fresh access token from the
     * server's token call, with the app's credentials.
     */
    public static String appToken(HttpUrl baseUrl, String appId, String secret) throws IOException {
        return service(new OkHttpClient(), baseUrl)
                .getToken(Auth64.serialize(appId, secret), new GrandTypeEvent("client_credentials"))
                .execute().body().getAccessToken();
    }

    /**
     * The promise's result; a rejection is thrown as the cause of an ExecutionException.
     */
    public static <T> T await(Promise<T> promise) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        promise.then((value, solver) -> result.complete(value)).error(result::completeExceptionally);
        return result.get(30, TimeUnit.SECONDS);
    }
}
