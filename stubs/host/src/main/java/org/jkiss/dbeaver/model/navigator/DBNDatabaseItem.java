// Stand-in for the host platform's navigator node of one database object (a table).
package org.jkiss.dbeaver.model.navigator;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.struct.DBSTable;

public class DBNDatabaseItem extends DBNDatabaseNode {

    private final DBSTable table;

    public DBNDatabaseItem(@NotNull DBNDatabaseFolder parentNode, @NotNull DBSTable table) {
        super(parentNode);
        this.table = table;
    }

    @NotNull
    @Override
    public DBPDataSourceContainer getDataSourceContainer() {
        return ((DBNDatabaseNode) getParentNode()).getDataSourceContainer();
    }

    @NotNull
    @Override
    public String getNodeName() {
        return table.name();
    }
}
