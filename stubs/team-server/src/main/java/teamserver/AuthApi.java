// Team server stand-in: sign-in (local and federated), tokens, the auth websocket and the server's description.
package teamserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.javalin.websocket.WsContext;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AuthApi {
    private static final ThreadLocal<String> BASE_URL = new ThreadLocal<>();

    private final TeamServer server;
    private final Map<String, JsonObject> attempts = new ConcurrentHashMap<>();
    private final Map<String, WsContext> attemptSockets = new ConcurrentHashMap<>();
    private final Map<String, String> oauthTokens = new ConcurrentHashMap<>();

    private AuthApi(TeamServer server) {
        this.server = server;
    }

    static void register(TeamServer server) {
        AuthApi api = new AuthApi(server);
        server.app().before("/dc/api/*", ctx -> BASE_URL.set(ctx.scheme() + "://" + ctx.host() + "/dc"));
        server.rpc("sm.getServerAPI", c -> api.serverApi());
        server.rpc("sm.getAvailableAuthProviders", c -> api.authProviders());
        server.rpc("sm.authenticate", api::authenticate);
        server.rpc("sm.getAuthStatus", c -> api.authStatus(c.str(0)));
        server.rpc("sm.refreshSession", c -> api.refresh(c.str(0)));
        server.rpc("sm.logout", c -> {
            if (c.session() != null) {
                server.sessions().remove(c.session());
            }
            return null;
        });
        server.rpc("sm.getCurrentUserConfiguration", c -> api.userConfiguration(c.requireSession()));
        server.app().get("/dc/sso/{attempt}", ctx -> ctx.html(api.completeFederated(ctx.pathParam("attempt"))));
        server.app().get("/dc/signout", ctx -> ctx.html("<html><body><h3>You have signed out.</h3></body></html>"));
        server.rpc("sm.getOAuthAccessToken", c -> {
            c.requireSession();
            String token = c.str(0) == null ? null : api.oauthTokens.remove(c.str(0));
            if (token == null) {
                throw new RpcError(404, "not_found", "No OAuth token for state " + c.str(0));
            }
            return token;
        });
        server.app().get("/dc/oauth/callback", ctx -> {
            String state = ctx.queryParam("state");
            String error = ctx.queryParam("error");
            if (state == null || (error == null && ctx.queryParam("code") == null)) {
                ctx.status(400).html("<html><body><h3>Missing state or code.</h3></body></html>");
                return;
            }
            JsonObject event = new JsonObject();
            event.addProperty("id", "cb_oauth_code_received");
            event.addProperty("state", state);
            event.addProperty("error", error != null);
            event.addProperty("message", error);
            if (error == null) {
                api.oauthTokens.put(state, "oauth-" + UUID.randomUUID());
            }
            server.events().push(event, null, null);
            ctx.html("<html><body><h3>Authorization " + (error == null ? "complete" : "failed") + ".</h3></body></html>");
        });
        server.app().ws("/dc/ws/auth", ws -> {
            ws.onConnect(ctx -> {
                String attemptId = ctx.header("X-DC-Auth-Attempt-Id");
                if (attemptId == null || !api.attempts.containsKey(attemptId)) {
                    ctx.closeSession(4004, "Unknown authentication attempt");
                    return;
                }
                ctx.enableAutomaticPings();
                api.attemptSockets.put(attemptId, ctx);
                api.notifySocket(attemptId);
            });
            ws.onClose(ctx -> api.attemptSockets.values().remove(ctx));
        });
    }

    private JsonObject serverApi() {
        JsonObject data = server.state().data;
        JsonObject api = new JsonObject();
        synchronized (server.state()) {
            api.addProperty("serverId", BASE_URL.get());
            api.add("serverVersion", data.get("serverVersion"));
            api.add("serverApiVersion", data.get("serverVersion"));
            api.add("companyName", data.get("company"));
            api.add("applicationWorkspaceId", data.get("applicationWorkspaceId"));
            api.add("secretController", data.get("secretController"));
        }
        return api;
    }

    private JsonArray authProviders() {
        synchronized (server.state()) {
            JsonArray providers = server.state().data.getAsJsonArray("authProviders").deepCopy();
            for (JsonElement provider : providers) {
                for (JsonElement cc : provider.getAsJsonObject().getAsJsonArray("customConfigurations")) {
                    cc.getAsJsonObject().remove("completeUser");
                }
            }
            return providers;
        }
    }

    private JsonObject authenticate(Call c) throws Exception {
        String providerId = c.str(4);
        String configurationId = c.str(5);
        JsonObject credentials = c.arg(6) == null ? new JsonObject() : c.arg(6).getAsJsonObject();
        synchronized (server.state()) {
            JsonObject provider = findById(server.state().data.getAsJsonArray("authProviders"), providerId);
            if (provider == null) {
                return error("Unknown authentication provider " + providerId);
            }
            if (provider.has("federated") && provider.get("federated").getAsBoolean()) {
                JsonObject configuration = findById(provider.getAsJsonArray("customConfigurations"), configurationId);
                if (configuration == null) {
                    return error("Unknown configuration " + configurationId + " of provider " + providerId);
                }
                String attemptId = UUID.randomUUID().toString();
                JsonObject info = new JsonObject();
                info.addProperty("authStatus", "IN_PROGRESS");
                info.addProperty("authAttemptId", attemptId);
                info.addProperty("redirectUrl", BASE_URL.get() + "/sso/" + attemptId);
                JsonObject attempt = info.deepCopy();
                attempt.addProperty("providerId", providerId);
                attempt.addProperty("configurationId", configurationId);
                attempt.addProperty("baseUrl", BASE_URL.get());
                attempt.add("completeUser", configuration.get("completeUser"));
                attempts.put(attemptId, attempt);
                return info;
            }
            String login = credentials.has("user") ? credentials.get("user").getAsString() : "";
            String digest = credentials.has("password") ? credentials.get("password").getAsString() : "";
            for (JsonElement e : server.state().data.getAsJsonArray("users")) {
                JsonObject user = e.getAsJsonObject();
                JsonObject local = user.getAsJsonObject("credentials").getAsJsonObject(providerId);
                if (local == null || !local.has("user") || !login.equalsIgnoreCase(local.get("user").getAsString())) {
                    continue;
                }
                String stored = local.has("passwordHash") ? local.get("passwordHash").getAsString() : local.has("password")
                    ? HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(local.get("password").getAsString().getBytes(StandardCharsets.UTF_8)))
                    : null;
                if (stored == null || !stored.equalsIgnoreCase(digest)) {
                    break;
                }
                if (!user.get("enabled").getAsBoolean()) {
                    return error("User " + login + " is disabled");
                }
                JsonObject authData = new JsonObject();
                authData.addProperty("user", login);
                return signedIn(user, providerId, null, authData, null);
            }
            return error("Invalid user name or password");
        }
    }

    private JsonObject signedIn(JsonObject user, String providerId, String configurationId, JsonObject authData, String signOutLink) {
        String userId = user.get("id").getAsString();
        Session session = server.sessions().create(userId);
        JsonObject permissions = new JsonObject();
        permissions.addProperty("userId", userId);
        permissions.addProperty("sessionId", session.id);
        JsonArray granted = new JsonArray();
        userPermissions(server.state().data, user).forEach(granted::add);
        permissions.add("permissions", granted);
        JsonObject reference = new JsonObject();
        reference.addProperty("authProviderId", providerId);
        reference.addProperty("authProviderConfigurationId", configurationId);
        JsonArray entry = new JsonArray();
        entry.add(reference);
        entry.add(authData);
        JsonArray data = new JsonArray();
        data.add(entry);
        JsonObject info = new JsonObject();
        info.addProperty("authStatus", "SUCCESS");
        info.addProperty("smAccessToken", session.accessToken);
        info.addProperty("smRefreshToken", session.refreshToken);
        info.add("authRole", user.get("role"));
        info.add("authPermissions", permissions);
        info.add("authData", data);
        info.addProperty("signOutLink", signOutLink);
        return info;
    }

    static Set<String> userPermissions(JsonObject data, JsonObject user) {
        Set<String> result = new LinkedHashSet<>();
        user.getAsJsonArray("permissions").forEach(p -> result.add(p.getAsString()));
        for (JsonElement teamId : user.getAsJsonArray("teams")) {
            JsonObject team = findById(data.getAsJsonArray("teams"), teamId.getAsString());
            if (team != null && team.has("permissions")) {
                team.getAsJsonArray("permissions").forEach(p -> result.add(p.getAsString()));
            }
        }
        return result;
    }

    static JsonObject findById(JsonArray array, String id) {
        if (array != null && id != null) {
            for (JsonElement e : array) {
                if (id.equals(e.getAsJsonObject().get("id").getAsString())) {
                    return e.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private static JsonObject error(String message) {
        JsonObject info = new JsonObject();
        info.addProperty("authStatus", "ERROR");
        info.addProperty("error", message);
        return info;
    }

    private String completeFederated(String attemptId) {
        JsonObject attempt = attempts.get(attemptId);
        if (attempt == null || !"IN_PROGRESS".equals(attempt.get("authStatus").getAsString())) {
            return "<html><body><h3>Unknown or finished authentication attempt.</h3></body></html>";
        }
        JsonObject result;
        synchronized (server.state()) {
            String userId = attempt.get("completeUser").getAsString();
            JsonObject user = findById(server.state().data.getAsJsonArray("users"), userId);
            if (user == null || !user.get("enabled").getAsBoolean()) {
                result = error("User " + userId + " cannot sign in");
            } else {
                JsonObject authData = new JsonObject();
                authData.addProperty("user", userId);
                result = signedIn(user, attempt.get("providerId").getAsString(), attempt.get("configurationId").getAsString(),
                    authData, attempt.get("baseUrl").getAsString() + "/signout");
            }
        }
        result.addProperty("authAttemptId", attemptId);
        attempts.put(attemptId, result);
        notifySocket(attemptId);
        return "SUCCESS".equals(result.get("authStatus").getAsString())
            ? "<html><body><h3>Authentication complete.</h3><p>You can close this window.</p></body></html>"
            : "<html><body><h3>Authentication failed.</h3></body></html>";
    }

    private void notifySocket(String attemptId) {
        JsonObject info = attempts.get(attemptId);
        WsContext socket = attemptSockets.get(attemptId);
        if (socket == null || info == null || "IN_PROGRESS".equals(info.get("authStatus").getAsString())) {
            return;
        }
        JsonObject event = new JsonObject();
        event.addProperty("id", "cb_auth_status");
        event.add("authInfo", info);
        socket.send(event.toString());
        attempts.remove(attemptId);
        attemptSockets.remove(attemptId);
    }

    private JsonObject authStatus(String attemptId) throws RpcError {
        JsonObject info = attemptId == null ? null : attempts.get(attemptId);
        if (info == null) {
            throw new RpcError(404, "not_found", "Unknown authentication attempt " + attemptId);
        }
        if ("IN_PROGRESS".equals(info.get("authStatus").getAsString())) {
            JsonObject progress = new JsonObject();
            progress.addProperty("authStatus", "IN_PROGRESS");
            progress.addProperty("authAttemptId", attemptId);
            progress.add("redirectUrl", info.get("redirectUrl"));
            return progress;
        }
        attempts.remove(attemptId);
        return info;
    }

    private JsonObject refresh(String refreshToken) throws RpcError {
        Session session = server.sessions().byRefreshToken(refreshToken);
        if (session == null) {
            throw new RpcError(401, "refresh_token_expired", "Session has expired, sign in again");
        }
        server.sessions().renewAccess(session);
        JsonObject tokens = new JsonObject();
        tokens.addProperty("smAccessToken", session.accessToken);
        tokens.addProperty("smRefreshToken", session.refreshToken);
        return tokens;
    }

    private JsonObject userConfiguration(Session session) {
        synchronized (server.state()) {
            JsonObject data = server.state().data;
            JsonObject user = findById(data.getAsJsonArray("users"), session.userId);
            JsonObject config = new JsonObject();
            config.add("userMetaParameters", user == null ? new JsonObject() : user.getAsJsonObject("meta").deepCopy());
            config.add("serverParameters", data.getAsJsonObject("serverParameters").deepCopy());
            return config;
        }
    }
}
