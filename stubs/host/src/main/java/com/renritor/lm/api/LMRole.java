// Stand-in for the maker's licence roles of users.
package com.renritor.lm.api;

public enum LMRole {
    ADMINISTRATOR,
    DEVELOPER,
    MANAGER,
    EDITOR,
    VIEWER;

    public static LMRole getDefaultRole() {
        return DEVELOPER;
    }
}
