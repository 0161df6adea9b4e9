/*
 * Holds the team workspace folder name and config file name passed to the application's parent
 * constructor, plus two numeric error codes.
 */
package com.renritor.team.application;

public class TeamConstants {

    public static final String TEAM_WORKSPACE_NAME = "team-workspace";
    public static final String TEAM_WORKSPACES_CONFIG_FILE = ".team-workspaces";

    public static final int ERROR_CODE_CANCEL = 120;
    public static final int ERROR_CODE_INTERNAL_ERROR = 121;
}
