/*
 * Localized UI strings for the team features: the static initializer at the end calls
 * NLS.initializeMessages, which reads the properties bundle named by BUNDLE_NAME and assigns each
 * entry to the public static String field whose name matches its key. Callers read the fields
 * directly, for example TeamMessages.actions_navigator_user_filters_remove_title in the user
 * filter removal handler. No field is usable before the class has loaded, and the initializer runs
 * only once, so edits to the bundle take effect on the next start.
 */
package com.renritor.team.ui.internal;

import org.eclipse.osgi.util.NLS;

/**
 * Extending NLS lets initializeMessages fill the fields by reflection, so each field must stay
 * public, static and non-final, and its name must equal a key in the bundle.
 */
public class TeamMessages extends NLS {
    /**
     * Base name of the properties bundle, resolved through the class loader of TeamMessages; it
     * has to match the package path of the properties file, or no field receives its text.
     */
    private static final String BUNDLE_NAME = "com.renritor.team.ui.internal.TeamMessages"; //$NON-NLS-1$

    /**
     * Label for the federated tab in the authentication provider dialog; the following fields
     * label that dialog's server info, company, address, version and type.
     */
    public static String auth_provider_dialog_tab_item_federated;

    public static String auth_provider_dialog_composite_text_server_info;

    public static String auth_provider_dialog_composite_label_company;

    public static String auth_provider_dialog_composite_label_address;

    public static String auth_provider_dialog_composite_label_version;

    public static String auth_provider_dialog_combo_label_type;

    /**
     * Title and message pairs shown as warnings when an event reports a permission change or a
     * deleted resource.
     */
    public static String event_handler_permission_changed_warning_title;

    public static String event_handler_permission_changed_warning_message;

    public static String event_handler_resource_deleted_warning_title;

    public static String event_handler_resource_deleted_warning_message;

    /**
     * Texts for the import project wizard: title, description, field labels, the secrets option
     * tooltip and three validation error messages.
     */
    public static String import_project_wizard_title;

    public static String import_project_wizard_description;

    public static String import_project_wizard_target_project_label;

    public static String import_project_wizard_new_project_name_label;

    public static String import_project_wizard_new_project_description_label;

    public static String import_project_wizard_import_secrets_label;

    public static String import_project_wizard_import_secrets_tooltip;

    public static String import_project_wizard_source_project_label;

    public static String import_project_wizard_project_exists_error_message;

    public static String import_project_wizard_no_project_selected_error_message;

    public static String import_project_wizard_name_not_set_error_message;

    public static String edit_connection_credentials_incomplete_warning_title;

    public static String edit_connection_credentials_incomplete_warning_message;

    public static String shell_cmd_manager_add_command_error_message_te_specific;

    /**
     * Confirmation title and question shown by NavigatorHandlerFilterUserFilterRemove before it
     * clears every user filter of a data source.
     */
    public static String actions_navigator_user_filters_remove_title;

    public static String actions_navigator_user_filters_remove_question;

    /**
     * Texts for the filter dialog's choice between a filter for the current user and one for all
     * users, including the label shown when the user may not change it.
     */
    public static String dialog_filter_remove_custom_user_filter_title;

    public static String dialog_filter_remove_custom_user_filter_question;

    public static String dialog_filter_custom_user_filter_label;

    public static String dialog_filter_custom_user_filter_label_tooltip;

    public static String dialog_filter_custom_user_filter_label_change_forbidden_label;

    public static String dialog_filter_custom_user_filter_all_users_label;

    public static String dialog_filter_custom_user_filter_current_user_label;

    /**
     * Confirmation and error pairs for deleting servers and for saving, loading, editing and
     * deleting stored credentials.
     */
    public static String server_delete_confirm_title;

    public static String server_delete_confirm_message;

    public static String credentials_save_confirm_title;

    public static String credentials_save_confirm_message;

    public static String credentials_delete_confirm_title;

    public static String credentials_delete_confirm_message;

    /**
     * Titles and messages for errors during workbench window setup, authentication, server address
     * checks and team reads.
     */
    public static String workbench_window_init_error_title;

    public static String auth_error_title;

    public static String auth_invalid_server_endpoint_message;

    public static String server_address_error_title;

    public static String server_address_error_message;

    public static String server_list_empty_title;

    public static String server_list_empty_message;

    public static String credentials_manage_restricted_title;

    public static String credentials_edit_unsupported_message;

    public static String credentials_manage_error_title;

    public static String credentials_connection_required_message;

    public static String credentials_save_error_title;

    public static String credentials_save_error_message;

    public static String credentials_load_error_title;

    public static String credentials_delete_error_message;

    public static String teams_read_error_title;

    public static String teams_read_error_message;

    public static String credentials_update_error_title;

    public static String credentials_update_error_message;

    public static String credentials_edit_error_title;

    public static String credentials_edit_error_message;

    public static String session_information_missing_message;

    public static String task_update_error_title;

    public static String task_update_error_message;

    /**
     * Title and message pairs for events about deleted or changed connections, project access
     * changes and updated projects or resources.
     */
    public static String event_connection_deleted_title;

    public static String event_connection_deleted_message;

    public static String event_connection_changed_title;

    public static String event_connection_changed_message;

    public static String event_project_access_added_title;

    public static String event_project_access_added_message;

    public static String event_project_access_removed_title;

    public static String event_project_access_removed_message;

    public static String event_project_updated_title;

    public static String event_project_updated_message;

    public static String event_object_settings_updated_message;

    public static String event_resource_updated_title;

    /**
     * Last message field; after the static initializer below has run, the fields hold the texts
     * found in the bundle.
     */
    public static String event_resource_updated_message;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, TeamMessages.class);
    }
}
