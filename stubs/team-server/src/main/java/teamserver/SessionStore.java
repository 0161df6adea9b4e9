// Team server stand-in: the signed-in sessions and their token lifetimes.
package teamserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SessionStore {
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final long accessTtlMillis;
    private final long refreshTtlMillis;

    SessionStore(long accessTtlMillis, long refreshTtlMillis) {
        this.accessTtlMillis = accessTtlMillis;
        this.refreshTtlMillis = refreshTtlMillis;
    }

    public Session create(String userId) {
        Session session = new Session(UUID.randomUUID().toString(), userId);
        session.refreshExpiresAt = System.currentTimeMillis() + refreshTtlMillis;
        renewAccess(session);
        sessions.put(session.id, session);
        return session;
    }

    public void renewAccess(Session session) {
        session.accessToken = UUID.randomUUID().toString();
        session.refreshToken = UUID.randomUUID().toString();
        session.accessExpiresAt = System.currentTimeMillis() + accessTtlMillis;
    }

    public Session byAccessToken(String token) {
        if (token == null) {
            return null;
        }
        for (Session session : sessions.values()) {
            if (token.equals(session.accessToken)) {
                return session;
            }
        }
        return null;
    }

    public Session byRefreshToken(String token) {
        if (token == null) {
            return null;
        }
        for (Session session : sessions.values()) {
            if (token.equals(session.refreshToken) && session.refreshExpiresAt > System.currentTimeMillis()) {
                return session;
            }
        }
        return null;
    }

    public void remove(Session session) {
        sessions.remove(session.id);
    }

    public List<Session> all() {
        return new ArrayList<>(sessions.values());
    }
}
