// Stand-in for the host platform's user of the Team server.
package org.jkiss.dbeaver.model.security.user;

public class SMUser extends SMSubject {

    private String userId;
    private boolean enabled;
    private String authRole;
    private String[] userTeams = new String[0];

    public SMUser(String userId, boolean enabled, String authRole) {
        this.userId = userId;
        this.enabled = enabled;
        this.authRole = authRole;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public String getSubjectId() {
        return userId;
    }

    @Override
    public String getName() {
        return userId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void enableUser(boolean enabled) {
        this.enabled = enabled;
    }

    public String getAuthRole() {
        return authRole;
    }

    public void setAuthRole(String authRole) {
        this.authRole = authRole;
    }

    public String[] getUserTeams() {
        return userTeams == null ? new String[0] : userTeams;
    }

    public void setUserTeams(String[] userTeams) {
        this.userTeams = userTeams;
    }
}
