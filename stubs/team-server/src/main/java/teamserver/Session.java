// Team server stand-in: a signed-in session and its tokens.
package teamserver;

public class Session {
    public final String id;
    public final String userId;
    public volatile String accessToken;
    public volatile String refreshToken;
    public volatile long accessExpiresAt;
    public volatile long refreshExpiresAt;

    Session(String id, String userId) {
        this.id = id;
        this.userId = userId;
    }
}
