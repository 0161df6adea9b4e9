// Stand-in for the host platform's navigator tree metadata: the kind of objects a folder lists.
package org.jkiss.dbeaver.model.navigator.meta;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.struct.DBSTable;

public record DBXTreeItem(@NotNull String getPath, @NotNull String getLabel, @NotNull Class<?> getChildClass) {

    public static final DBXTreeItem TABLES = new DBXTreeItem("table", "Tables", DBSTable.class);
}
