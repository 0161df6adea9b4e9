// Stand-in for the host platform's navigator node of a connection; when connected it holds the "Tables" folder.
package org.jkiss.dbeaver.model.navigator;

import java.util.List;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.navigator.meta.DBXTreeItem;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public class DBNDataSource extends DBNDatabaseNode {

    private final DBPDataSourceContainer dataSource;

    public DBNDataSource(@NotNull DBNNode parentNode, @NotNull DBPDataSourceContainer dataSource) {
        super(parentNode);
        this.dataSource = dataSource;
    }

    @NotNull
    @Override
    public DBPDataSourceContainer getDataSourceContainer() {
        return dataSource;
    }

    @NotNull
    @Override
    public String getNodeName() {
        return dataSource.getName();
    }

    @Override
    public boolean allowsChildren() {
        return dataSource.isConnected();
    }

    /**
     * When connected, this stub always gives a single Tables folder. DBeaver instead builds a
     * connection's children from the navigator tree that its driver declares.
     */
    @NotNull
    @Override
    protected List<DBNDatabaseFolder> loadChildren(@Nullable DBRProgressMonitor monitor) {
        return dataSource.isConnected() ? List.of(new DBNDatabaseFolder(this, DBXTreeItem.TABLES)) : List.of();
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        if (adapter.isInstance(dataSource)) {
            return adapter.cast(dataSource);
        }
        if (adapter == DBPProject.class) {
            return adapter.cast(dataSource.getProject());
        }
        return super.getAdapter(adapter);
    }
}
