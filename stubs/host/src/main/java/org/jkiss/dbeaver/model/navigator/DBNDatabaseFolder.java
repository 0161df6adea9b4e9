// Stand-in for the host platform's navigator folder of database objects; lists a connection's tables through JDBC.
package org.jkiss.dbeaver.model.navigator;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.navigator.meta.DBXTreeItem;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObjectFilter;
import org.jkiss.dbeaver.model.struct.DBSTable;
import org.jkiss.dbeaver.registry.DataSourceDescriptor;

public class DBNDatabaseFolder extends DBNDatabaseNode {

    private final DBXTreeItem itemsMeta;

    public DBNDatabaseFolder(@NotNull DBNDatabaseNode parentNode, @NotNull DBXTreeItem itemsMeta) {
        super(parentNode);
        this.itemsMeta = itemsMeta;
    }

    @NotNull
    public DBXTreeItem getItemsMeta() {
        return itemsMeta;
    }

    @NotNull
    @Override
    public DBPDataSourceContainer getDataSourceContainer() {
        return ((DBNDatabaseNode) getParentNode()).getDataSourceContainer();
    }

    // Tables are filtered per database (catalog) of the connection.
    @Nullable
    @Override
    public Object getFilterObject() {
        try {
            Connection connection = getDataSourceContainer() instanceof DataSourceDescriptor descriptor ? descriptor.getJdbcConnection() : null;
            return connection == null ? null : connection.getCatalog();
        } catch (SQLException e) {
            return null;
        }
    }

    @NotNull
    @Override
    public String getNodeName() {
        DBSObjectFilter filter = getNodeFilter(itemsMeta);
        return filter == null || filter.isNotApplicable() ? itemsMeta.getLabel() : itemsMeta.getLabel() + " (filtered)";
    }

    @Override
    public boolean allowsChildren() {
        return true;
    }

    /**
     * This stub reads tables straight from JDBC metadata, keeps only the TABLE type and drops the
     * INFORMATION_SCHEMA schema. DBeaver instead loads a folder's children through its object
     * model, as the folder's tree metadata describes.
     */
    @NotNull
    @Override
    protected List<DBNDatabaseItem> loadChildren(@Nullable DBRProgressMonitor monitor) throws DBException {
        if (!(getDataSourceContainer() instanceof DataSourceDescriptor descriptor) || descriptor.getJdbcConnection() == null) {
            return List.of();
        }
        Connection connection = descriptor.getJdbcConnection();
        DBSObjectFilter filter = getNodeFilter(itemsMeta);
        List<DBNDatabaseItem> items = new ArrayList<>();
        try (ResultSet tables = connection.getMetaData().getTables(null, null, "%", new String[] {"TABLE"})) {
            while (tables.next()) {
                DBSTable table = new DBSTable(tables.getString("TABLE_SCHEM"), tables.getString("TABLE_NAME"));
                if (!"INFORMATION_SCHEMA".equals(table.schema()) && (filter == null || filter.matches(table.name()))) {
                    items.add(new DBNDatabaseItem(this, table));
                }
            }
        } catch (SQLException e) {
            throw new DBException(e.getMessage(), e);
        }
        return items;
    }
}
