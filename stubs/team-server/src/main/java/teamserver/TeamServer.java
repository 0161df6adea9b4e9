// Team server stand-in: the domain controller's HTTP API, its websockets and the in-memory state.
package teamserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.javalin.Javalin;
import io.javalin.http.Context;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TeamServer {
    static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private final Map<String, Rpc> handlers = new ConcurrentHashMap<>();
    private final ServerState state;
    private final SessionStore sessions = new SessionStore();
    private final Events events = new Events();
    private final String applicationRunId = UUID.randomUUID().toString();
    private final Javalin app;

    private TeamServer(Path seed) throws Exception {
        state = new ServerState(seed);
        app = Javalin.create(config -> config.jetty.modifyWebSocketServletFactory(
            factory -> factory.setIdleTimeout(Duration.ofHours(24))));
        app.post("/dc/api/{method}", this::handleCall);
        app.post("/dc/admin/event", ctx -> {
            events.push(JsonParser.parseString(ctx.body()).getAsJsonObject(), null, null);
            ctx.contentType("application/json").result("{}");
        });
        app.ws("/dc/ws/events", ws -> {
            ws.onConnect(ctx -> {
                Session session = sessions.byAccessToken(token(ctx.header("Authorization"), ctx.queryParam("token")));
                if (session == null) {
                    ctx.closeSession(4001, "Not authorized");
                    return;
                }
                ctx.enableAutomaticPings();
                events.add(ctx, session);
                JsonObject connected = new JsonObject();
                connected.addProperty("id", "cb_socket_connected");
                connected.addProperty("applicationRunId", applicationRunId);
                ctx.send(connected.toString());
            });
            ws.onClose(events::remove);
            ws.onError(events::remove);
        });
        AuthApi.register(this);
        AdminApi.register(this);
        SecretApi.register(this);
        RmApi.register(this);
        TaskApi.register(this);
        ConfApi.register(this);
    }

    private static String token(String header, String query) {
        if (header != null && header.startsWith("Bearer ")) {
            return header.substring(7);
        }
        return query;
    }

    private void handleCall(Context ctx) {
        Rpc handler = handlers.get(ctx.pathParam("method"));
        if (handler == null) {
            error(ctx, new RpcError(404, "not_found", "Unknown method " + ctx.pathParam("method")));
            return;
        }
        JsonElement body = ctx.body().isBlank() ? new JsonArray() : JsonParser.parseString(ctx.body());
        Session session = sessions.byAccessToken(token(ctx.header("Authorization"), null));
        try {
            Object result = handler.call(new Call(this, body.isJsonArray() ? body.getAsJsonArray() : new JsonArray(), session));
            ctx.contentType("application/json").result(GSON.toJson(result));
        } catch (RpcError e) {
            error(ctx, e);
        } catch (Exception e) {
            error(ctx, new RpcError(500, "error", String.valueOf(e.getMessage())));
        }
    }

    private static void error(Context ctx, RpcError e) {
        JsonObject body = new JsonObject();
        body.addProperty("code", e.code);
        body.addProperty("error", e.getMessage());
        ctx.status(e.status).contentType("application/json").result(body.toString());
    }

    public static TeamServer start(int port, Path seed) throws Exception {
        TeamServer server = new TeamServer(seed);
        server.app.start("127.0.0.1", port);
        return server;
    }

    public void stop() {
        app.stop();
    }

    public int port() {
        return app.port();
    }

    public void rpc(String method, Rpc handler) {
        handlers.put(method, handler);
    }

    public Javalin app() {
        return app;
    }

    public ServerState state() {
        return state;
    }

    public SessionStore sessions() {
        return sessions;
    }

    public Events events() {
        return events;
    }

    public static void main(String[] args) throws Exception {
        Path seed = Path.of(args.length > 0 ? args[0] : "stubs/team-server/seed.json");
        String port = System.getProperty("team.server.port", System.getenv().getOrDefault("TEAM_SERVER_PORT", "8970"));
        TeamServer server = start(Integer.parseInt(port), seed);
        System.out.println("Team server stand-in listening on http://127.0.0.1:" + server.port() + "/dc");
    }
}
