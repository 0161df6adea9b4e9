// Stand-in for the host platform's UI icon constants.
package org.jkiss.dbeaver.ui;

import org.jkiss.dbeaver.model.DBIcon;

public class UIIcon {

    public static final DBIcon ADD = new DBIcon("add");
    public static final DBIcon CHECK_ON = new DBIcon("check_on");
    public static final DBIcon DELETE = new DBIcon("delete");
    public static final DBIcon EDIT = new DBIcon("edit");
    public static final DBIcon PROJECTS = new DBIcon("projects");
    public static final DBIcon SHOW_ALL_DETAILS = new DBIcon("show_all_details");
}
