// Stand-in for the host platform's navigator node of a project resource (a folder or a file).
package org.jkiss.dbeaver.model.navigator;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public class DBNResource extends DBNNode {

    private IResource resource;

    public DBNResource(@NotNull DBNNode parentNode, @NotNull IResource resource) {
        super(parentNode);
        this.resource = resource;
    }

    @NotNull
    public IResource getResource() {
        return resource;
    }

    @NotNull
    @Override
    public String getNodeName() {
        return resource.getName();
    }

    @Override
    public boolean allowsChildren() {
        return resource instanceof IContainer;
    }

    @NotNull
    @Override
    protected List<DBNResource> loadChildren(@Nullable DBRProgressMonitor monitor) throws DBException {
        return resource instanceof IContainer container ? loadResourceNodes(this, container) : List.of();
    }

    public void refreshResourceState(@NotNull IResource resource) {
        this.resource = resource;
        DBNModel.getInstance().fireNodeUpdate(this);
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        if (adapter.isInstance(resource)) {
            return adapter.cast(resource);
        }
        return super.getAdapter(adapter);
    }

    @NotNull
    static List<DBNResource> loadResourceNodes(@NotNull DBNNode parent, @Nullable IContainer container) throws DBException {
        List<DBNResource> nodes = new ArrayList<>();
        if (container == null || !container.exists()) {
            return nodes;
        }
        try {
            for (IResource member : container.members()) {
                if (!member.getName().startsWith(".") && !member.getName().equals(DBPProject.METADATA_FOLDER)) {
                    nodes.add(new DBNResource(parent, member));
                }
            }
        } catch (CoreException e) {
            throw new DBException("Error reading resources of " + container.getFullPath(), e);
        }
        return nodes;
    }
}
