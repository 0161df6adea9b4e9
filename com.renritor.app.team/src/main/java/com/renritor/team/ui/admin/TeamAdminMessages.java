/*
 * Holds the localized texts of the team admin UI. The static initializer has NLS fill each public
 * static String field from the bundle entry whose key matches the field name, which is why the
 * fields are not final.
 */
package com.renritor.team.ui.admin;

import org.eclipse.osgi.util.NLS;

public class TeamAdminMessages extends NLS {
    /**
     * Base name of the properties bundle the fields are loaded from.
     */
    private static final String BUNDLE_NAME = "com.renritor.team.ui.admin.TeamAdminMessages"; //$NON-NLS-1$

    /**
     * Confirmation texts. The message entries are formatted with NLS.bind; for example,
     * project_access_remove_confirm_message receives the space-joined project ids.
     */
    public static String subject_access_remove_confirm_title;
    public static String subject_access_remove_confirm_message;
    public static String project_access_remove_confirm_title;
    public static String project_access_remove_confirm_message;
    public static String team_member_remove_confirm_title;
    public static String team_member_remove_confirm_message;
    public static String team_delete_confirm_title;
    public static String team_delete_confirm_message;
    public static String user_disable_confirm_title;
    public static String user_disable_confirm_message;
    public static String user_delete_confirm_title;
    public static String user_delete_confirm_message;

    /**
     * Titles passed to showError when an admin read or change fails.
     */
    public static String authentication_read_error_title;
    public static String user_teams_read_error_title;
    public static String user_credentials_change_error_title;
    public static String user_teams_change_error_title;
    public static String user_disable_error_title;
    public static String secret_controller_error_title;
    public static String user_delete_error_title;
    public static String user_status_change_error_title;
    public static String user_role_change_error_title;
    public static String team_users_read_error_title;
    public static String team_create_error_title;
    public static String team_delete_error_title;
    public static String projects_read_error_title;
    public static String private_project_title;
    public static String private_project_access_message;
    public static String project_permissions_change_error_title;
    public static String meta_parameters_read_error_title;
    public static String subject_meta_parameters_change_error_title;
    public static String user_create_error_title;
    public static String subjects_read_error_title;



    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, TeamAdminMessages.class);
    }

    /**
     * Only the static fields are used, so no instance is ever created.
     */
    private TeamAdminMessages() {
    }
}
