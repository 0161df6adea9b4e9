// Team server stand-in: the signed-in sessions and their token lifetimes.
package teamserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SessionStore {
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    public Session create(String userId) {
        Session session = new Session(UUID.randomUUID().toString(), userId);
        session.refreshExpiresAt = System.currentTimeMillis() + 86_400_000;
        renewAccess(session);
        sessions.put(session.id, session);
        return session;
    }

    public void renewAccess(Session session) {
        session.accessToken = UUID.randomUUID().toString();
        session.refreshToken = UUID.randomUUID().toString();
        session.accessExpiresAt = System.currentTimeMillis() + 3_600_000;
    }

    public Session byAccessToken(String token) {
        return sessions.values().stream().filter(s -> s.accessToken.equals(token)).findFirst().orElse(null);
    }

    public Session byRefreshToken(String token) {
        return sessions.values().stream()
            .filter(s -> s.refreshToken.equals(token) && s.refreshExpiresAt > System.currentTimeMillis()).findFirst().orElse(null);
    }

    public void remove(Session session) {
        sessions.remove(session.id);
    }

    public List<Session> all() {
        return new ArrayList<>(sessions.values());
    }
}
