// Team server stand-in: a signed-in session and its tokens.
package teamserver;

import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Session {
    public final String id;
    public final String userId;
    public volatile String accessToken;
    public volatile String refreshToken;
    public volatile long accessExpiresAt;
    public volatile long refreshExpiresAt;
    public final Map<String, Object> attributes = new ConcurrentHashMap<>();
    public final Instant created = Instant.now();

    Session(String id, String userId) {
        this.id = id;
        this.userId = userId;
    }
}
