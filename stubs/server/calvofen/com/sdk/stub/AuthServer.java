// Stand-in of the SDK's authentication server (a sign-in service, not rebuilt), for the tests and
// the example only: a MockWebServer on loopback, on a port that it picks, answering the three calls
// of ICalvofenRService from what they send, with tokens that it makes and remembers.
package calvofen.com.sdk.stub;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

public class AuthServer extends Dispatcher {
    private final MockWebServer server = new MockWebServer();
    private final String credentials;
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
    private final Map<String, String> userIds = new ConcurrentHashMap<>();
    /**
     * The last request received, as it arrived.
     */
    public volatile RecordedRequest lastRequest;

    public AuthServer(String appId, String secret) {
        credentials = Credentials.basic(appId, secret, StandardCharsets.UTF_8);
        server.setDispatcher(this);
    }

    public HttpUrl start() throws IOException {
        server.start();
        return server.url("/");
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        lastRequest = request;
        JsonObject body = new Gson().fromJson(request.getBody().clone().readUtf8(), JsonObject.class);
        List<String> authorization = request.getHeaders().values("Authorization");
        boolean app = authorization.contains(credentials);
        switch (request.getPath()) {
            case "/token":
                return app && "client_credentials".equals(field(body, "grant_type")) ? tokens() : refused(400);
            case "/token/refresh":
                return app && refreshTokens.contains(field(body, "refresh_token")) ? tokens() : refused(400);
            case "/identify":
                String externalId = field(body, "external_id");
                for (String value : authorization) {
                    if (value.startsWith("bearer ") && accessTokens.contains(value.substring(7)) && null != externalId) {
                        return user(externalId);
                    }
                }
                return refused(401);
            default:
                return refused(404);
        }
    }

    private MockResponse tokens() {
        JsonObject json = new JsonObject();
        json.addProperty("access_token", issue(accessTokens));
        json.addProperty("refresh_token", issue(refreshTokens));
        return new MockResponse().setBody(json.toString());
    }

    private MockResponse user(String externalId) {
        String id = userIds.computeIfAbsent(externalId, key -> UUID.randomUUID().toString());
        JsonObject claims = new JsonObject();
        claims.addProperty("sub", id);
        claims.addProperty("external_id", externalId);
        claims.addProperty("iat", System.currentTimeMillis() / 1000);
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("user_token", UUID.randomUUID().toString());
        // An unsecured JWT (alg none): the stand-in signs nothing.
        json.addProperty("jwt_user_token", base64Url("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + base64Url(claims.toString()) + ".");
        return new MockResponse().setBody(json.toString());
    }

    private static String issue(Set<String> issued) {
        String token = UUID.randomUUID().toString();
        issued.add(token);
        return token;
    }

    private static String field(JsonObject body, String name) {
        JsonElement value = null != body ? body.get(name) : null;
        return null != value && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    private static String base64Url(String json) {
        return ByteString.encodeUtf8(json).base64Url().replace("=", "");
    }

    private static MockResponse refused(int code) {
        return new MockResponse().setResponseCode(code);
    }
}
