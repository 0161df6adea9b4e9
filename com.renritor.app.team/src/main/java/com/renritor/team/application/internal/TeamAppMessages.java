/*
 * Holds the localized titles, labels and messages for the session information dialog, the
 * session-expired dialogs and the deleted or disabled user dialogs. When the class loads, the
 * static initializer has NLS fill each public static String field from the properties bundle named
 * by BUNDLE_NAME. NLS matches each field to a key of the same name, so renaming a field also needs
 * the matching key renamed.
 */
package com.renritor.team.application.internal;

import org.eclipse.osgi.util.NLS;

public class TeamAppMessages extends NLS {
    public static final String BUNDLE_NAME = "com.renritor.team.application.internal.TeamAppMessages"; //$NON-NLS-1$

    public static String dialog_session_information_title;

    public static String dialog_session_information_general_title;

    public static String dialog_session_information_general_session_info_label;

    public static String dialog_session_information_general_session_id_label;

    public static String dialog_session_information_general_session_duration_label;

    public static String dialog_session_information_general_company_label;

    public static String dialog_session_information_general_user_id_label;

    public static String dialog_session_information_general_user_permissions_label;

    public static String dialog_session_information_user_title;

    public static String dialog_session_information_user_first_name_label;

    public static String dialog_session_information_user_last_name_label;

    public static String dialog_session_expired_title;

    public static String dialog_session_expired_message;

    public static String dialog_session_expired_force_title;

    public static String dialog_session_expired_force_message;

    public static String dialog_user_deleted_title;

    public static String dialog_user_deleted_message;

    public static String dialog_user_disabled_force_title;

    public static String dialog_user_disabled_force_message;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, TeamAppMessages.class);
    }

    /**
     * Private, because the class serves only as a holder of static strings.
     */
    private TeamAppMessages() {}
}
