// Stand-in for the host platform's core messages.
package org.jkiss.dbeaver.core;

public class CoreMessages {

    /**
     * Fixed English text in this stub, unlike the host's NLS message class, which fills this field
     * from a localized resource bundle.
     */
    public static String pref_page_ui_general_check_browser_auth = "Use the embedded browser for authentication";
}
