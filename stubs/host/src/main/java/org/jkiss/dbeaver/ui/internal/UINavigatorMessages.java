// Stand-in for the host platform's navigator UI messages.
package org.jkiss.dbeaver.ui.internal;

public class UINavigatorMessages {

    /**
     * These are fixed English strings in this stub; the host's message classes load their text
     * from localized bundles.
     */
    public static String dialog_project_create_wizard_error_cannot_create = "Error creating project";
    public static String dialog_project_create_wizard_error_cannot_create_message = "Can't create the new project";
}
