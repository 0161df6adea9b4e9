// Stand-in for the host platform's connection UI messages.
package org.jkiss.dbeaver.ui.internal;

public class UIConnectionMessages {

    /**
     * Fixed English texts here; the real class loads them from message bundles.
     */
    public static String pref_page_drivers_button_add = "Add";
    public static String pref_page_drivers_button_remove = "Remove";
}
