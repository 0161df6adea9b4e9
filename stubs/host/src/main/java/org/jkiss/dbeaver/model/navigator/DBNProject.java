// Stand-in for the host platform's navigator node of a project: its connections and its resources.
package org.jkiss.dbeaver.model.navigator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.app.DBPDataSourceRegistry;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.rcp.RCPProject;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public class DBNProject extends DBNNode {

    private final DBPProject project;
    private final Map<DBPDataSourceContainer, DBNDataSource> dataSourceNodes = new ConcurrentHashMap<>();
    private final Runnable registryListener = this::registryChanged;
    private DBPDataSourceRegistry listenedRegistry;

    public DBNProject(@NotNull DBNNode parentNode, @NotNull DBPProject project) {
        super(parentNode);
        this.project = project;
    }

    @NotNull
    public DBPProject getProject() {
        return project;
    }

    @NotNull
    @Override
    public String getNodeName() {
        return project.getName();
    }

    @Override
    public boolean allowsChildren() {
        return true;
    }

    @Nullable
    public IContainer getRootResource() {
        return project instanceof RCPProject rcpProject ? rcpProject.getRootResource() : null;
    }

    @NotNull
    @Override
    protected List<DBNNode> loadChildren(@Nullable DBRProgressMonitor monitor) throws DBException {
        List<DBNNode> result = new ArrayList<>();
        if (!project.isOpen()) {
            return result;
        }
        DBPDataSourceRegistry registry = project.getDataSourceRegistry();
        synchronized (this) {
            if (listenedRegistry != registry) {
                registry.addChangeListener(registryListener);
                listenedRegistry = registry;
            }
        }
        List<? extends DBPDataSourceContainer> dataSources = registry.getDataSources();
        dataSourceNodes.keySet().retainAll(dataSources);
        for (DBPDataSourceContainer dataSource : dataSources) {
            result.add(dataSourceNodes.computeIfAbsent(dataSource, ds -> new DBNDataSource(this, ds)));
        }
        result.addAll(DBNResource.loadResourceNodes(this, getRootResource()));
        return result;
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        if ((adapter == IProject.class || adapter == IResource.class) && project instanceof RCPProject rcpProject) {
            return adapter.cast(rcpProject.getEclipseProject());
        }
        if (adapter == DBPProject.class) {
            return adapter.cast(project);
        }
        return super.getAdapter(adapter);
    }

    private void registryChanged() {
        resetChildren();
        dataSourceNodes.forEach((dataSource, node) -> {
            List<? extends DBNNode> children = node.getCachedChildren();
            if (children == null || children.isEmpty() == dataSource.isConnected()) {
                node.resetChildren();
            }
        });
        DBNModel.getInstance().fireNodeUpdate(this);
    }

    void dispose() {
        if (listenedRegistry != null) {
            listenedRegistry.removeChangeListener(registryListener);
        }
    }
}
