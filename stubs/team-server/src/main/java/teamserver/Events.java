// Team server stand-in: pushes events to the sessions' events websockets.
package teamserver;

import com.google.gson.JsonObject;

import io.javalin.websocket.WsContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

public class Events {
    private final Map<WsContext, Session> sockets = new ConcurrentHashMap<>();

    void add(WsContext socket, Session session) {
        sockets.put(socket, session);
    }

    void remove(WsContext socket) {
        sockets.remove(socket);
    }

    public void push(JsonObject event, String exceptSessionId, Predicate<Session> to) {
        String text = event.toString();
        sockets.forEach((socket, session) -> {
            if (session.id.equals(exceptSessionId) || (to != null && !to.test(session))) {
                return;
            }
            if (socket.session.isOpen()) {
                socket.send(text);
            }
        });
    }
}
