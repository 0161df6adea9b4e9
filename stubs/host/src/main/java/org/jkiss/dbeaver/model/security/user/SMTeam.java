// Stand-in for the host platform's team of users on the Team server.
package org.jkiss.dbeaver.model.security.user;

public class SMTeam extends SMSubject {

    private String teamId;
    private String teamName;
    private String description;

    public SMTeam(String teamId, String teamName, String description) {
        this.teamId = teamId;
        this.teamName = teamName;
        this.description = description;
    }

    public String getTeamId() {
        return teamId;
    }

    @Override
    public String getSubjectId() {
        return teamId;
    }

    public String getTeamName() {
        return teamName == null ? teamId : teamName;
    }

    @Override
    public String getName() {
        return getTeamName();
    }

    public String getDescription() {
        return description;
    }
}
