// Stand-in for the host platform's result of an authentication attempt.
package org.jkiss.dbeaver.model.auth;

import org.jkiss.dbeaver.model.security.user.SMAuthPermissions;

import java.util.LinkedHashMap;
import java.util.Map;

public class SMAuthInfo {

    private SMAuthStatus authStatus;
    private String error;
    private String authAttemptId;
    private Map<SMAuthConfigurationReference, Object> authData = new LinkedHashMap<>();
    private String redirectUrl;
    private String signOutLink;
    private String smAccessToken;
    private String smRefreshToken;
    private String authRole;
    private SMAuthPermissions authPermissions;

    public SMAuthStatus getAuthStatus() {
        return authStatus;
    }

    public String getError() {
        return error;
    }

    public String getAuthAttemptId() {
        return authAttemptId;
    }

    public Map<SMAuthConfigurationReference, Object> getAuthData() {
        return authData == null ? Map.of() : authData;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public String getSignOutLink() {
        return signOutLink;
    }

    public String getSmAccessToken() {
        return smAccessToken;
    }

    public String getSmRefreshToken() {
        return smRefreshToken;
    }

    public String getAuthRole() {
        return authRole;
    }

    public SMAuthPermissions getAuthPermissions() {
        return authPermissions;
    }
}
