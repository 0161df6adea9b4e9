// Team server stand-in: the arguments and caller of one remote call.
package teamserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

public class Call {
    private final TeamServer server;
    private final JsonArray args;
    private final Session session;

    Call(TeamServer server, JsonArray args, Session session) {
        this.server = server;
        this.args = args;
        this.session = session;
    }

    public JsonElement arg(int i) {
        return i < args.size() && !args.get(i).isJsonNull() ? args.get(i) : null;
    }

    public String str(int i) {
        JsonElement e = arg(i);
        return e == null ? null : e.getAsString();
    }

    public boolean bool(int i) {
        JsonElement e = arg(i);
        return e != null && e.getAsBoolean();
    }

    public Session session() {
        return session;
    }

    public Session requireSession() throws RpcError {
        if (session == null || session.accessExpiresAt < System.currentTimeMillis()) {
            throw new RpcError(401, "token_expired", "Access token is missing or expired");
        }
        return session;
    }

    public ServerState state() {
        return server.state();
    }

    public TeamServer server() {
        return server;
    }
}
