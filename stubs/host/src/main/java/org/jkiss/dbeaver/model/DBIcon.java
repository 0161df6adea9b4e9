// Stand-in for the host platform's model icon constants.
package org.jkiss.dbeaver.model;

public class DBIcon implements DBPImage {

    public static final DBIcon PROJECT = new DBIcon("project");
    public static final DBIcon SMALL_INFO = new DBIcon("small_info");
    public static final DBIcon TREE_FOLDER_USER = new DBIcon("tree_folder_user");
    public static final DBIcon TREE_KEY = new DBIcon("tree_key");
    public static final DBIcon TREE_USER = new DBIcon("tree_user");
    public static final DBIcon TREE_USER_GROUP = new DBIcon("tree_user_group");

    private final String location;

    public DBIcon(String id) {
        this.location = "icon:" + id;
    }

    @Override
    public String getLocation() {
        return location;
    }

    @Override
    public String toString() {
        return location;
    }
}
