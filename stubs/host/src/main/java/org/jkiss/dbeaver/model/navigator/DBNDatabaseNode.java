// Stand-in for the host platform's navigator node of a connection's database objects.
package org.jkiss.dbeaver.model.navigator;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.navigator.meta.DBXTreeItem;
import org.jkiss.dbeaver.model.struct.DBSObjectFilter;
import org.jkiss.dbeaver.registry.DataSourceDescriptor;

public abstract class DBNDatabaseNode extends DBNNode {

    protected DBNDatabaseNode(@Nullable DBNNode parentNode) {
        super(parentNode);
    }

    @NotNull
    public abstract DBPDataSourceContainer getDataSourceContainer();

    @Nullable
    public DBPProject getOwnerProjectOrNull() {
        return getDataSourceContainer().getProject();
    }

    // The database object whose children a filter of this node applies to; connection-level folders have none.
    @Nullable
    public Object getFilterObject() {
        return null;
    }

    @Nullable
    public Class<?> getChildrenOrFolderClass(@NotNull DBXTreeItem itemsMeta) {
        return itemsMeta.getChildClass();
    }

    @Nullable
    public DBSObjectFilter getNodeFilter(@NotNull DBXTreeItem itemsMeta) {
        Class<?> childClass = getChildrenOrFolderClass(itemsMeta);
        if (childClass == null || !(getDataSourceContainer() instanceof DataSourceDescriptor descriptor)) {
            return null;
        }
        return descriptor.getObjectFilter(childClass, getFilterObject());
    }

    public void setNodeFilter(@NotNull DBXTreeItem itemsMeta, @Nullable DBSObjectFilter filter, boolean saveConfiguration) {
        Class<?> childClass = getChildrenOrFolderClass(itemsMeta);
        if (childClass == null || !(getDataSourceContainer() instanceof DataSourceDescriptor descriptor)) {
            return;
        }
        descriptor.setObjectFilter(childClass, getFilterObject(), filter);
        if (saveConfiguration) {
            descriptor.persistConfiguration();
        }
        resetChildren();
    }
}
