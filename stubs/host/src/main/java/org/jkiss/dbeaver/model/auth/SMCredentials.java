// Stand-in for the host platform's credentials of the signed-in user.
package org.jkiss.dbeaver.model.auth;

import java.util.Set;

public class SMCredentials {

    private final String smAccessToken;
    private final String userId;
    private final String sessionId;
    private final Set<String> permissions;

    public SMCredentials(String smAccessToken, String userId, String sessionId, Set<String> permissions) {
        this.smAccessToken = smAccessToken;
        this.userId = userId;
        this.sessionId = sessionId;
        this.permissions = permissions == null ? Set.of() : permissions;
    }

    public String getSmAccessToken() {
        return smAccessToken;
    }

    public String getUserId() {
        return userId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public boolean hasPermission(String permission) {
        return permissions.contains(permission);
    }
}
