// Stand-in for the host platform's navigator node: a node of the projects tree with lazily loaded children.
package org.jkiss.dbeaver.model.navigator;

import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPObject;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public abstract class DBNNode implements DBPObject, IAdaptable {

    @Nullable
    private final DBNNode parentNode;
    private volatile List<? extends DBNNode> children;

    protected DBNNode(@Nullable DBNNode parentNode) {
        this.parentNode = parentNode;
    }

    @Nullable
    public DBNNode getParentNode() {
        return parentNode;
    }

    @NotNull
    public abstract String getNodeName();

    public boolean allowsChildren() {
        return false;
    }

    @NotNull
    public List<? extends DBNNode> getChildren(@Nullable DBRProgressMonitor monitor) throws DBException {
        List<? extends DBNNode> result = children;
        if (result == null) {
            result = loadChildren(monitor);
            children = result;
        }
        return result;
    }

    @NotNull
    protected List<? extends DBNNode> loadChildren(@Nullable DBRProgressMonitor monitor) throws DBException {
        return List.of();
    }

    @Nullable
    public List<? extends DBNNode> getCachedChildren() {
        return children;
    }

    public void resetChildren() {
        children = null;
    }

    public void refreshNode(@Nullable DBRProgressMonitor monitor, @Nullable Object source) throws DBException {
        resetChildren();
        DBNModel.getInstance().fireNodeUpdate(this);
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        return adapter.isInstance(this) ? adapter.cast(this) : null;
    }

    @Override
    public String toString() {
        return getNodeName();
    }
}
