// Stand-in for the host platform's permissions of a signed-in user.
package org.jkiss.dbeaver.model.security.user;

import java.util.Set;

public class SMAuthPermissions {

    private String userId;
    private String sessionId;
    private Set<String> permissions;

    public String getUserId() {
        return userId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public Set<String> getPermissions() {
        return permissions == null ? Set.of() : permissions;
    }
}
