// Stand-in for the host platform's task types; the one type here runs an SQL script on a connection.
package org.jkiss.dbeaver.model.task;

import org.jkiss.code.Nullable;

public enum DBTTaskType {

    SQL_SCRIPT("sqlScript", "SQL script");

    public static final String PROP_DATA_SOURCE = "dataSource";
    public static final String PROP_SCRIPT = "script";

    private final String id;
    private final String name;

    DBTTaskType(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Nullable
    public static DBTTaskType getById(String id) {
        for (DBTTaskType type : values()) {
            if (type.id.equals(id)) {
                return type;
            }
        }
        return null;
    }
}
