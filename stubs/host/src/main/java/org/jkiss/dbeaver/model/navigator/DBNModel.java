// Stand-in for the host platform's navigator model: the root of the projects tree and its change notifications.
package org.jkiss.dbeaver.model.navigator;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.app.DBPProjectListener;
import org.jkiss.dbeaver.model.app.DBPWorkspace;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.runtime.DBWorkbench;

public class DBNModel {

    private static final Log log = Log.getLog(DBNModel.class);
    private static volatile DBNModel instance;

    private final DBNRoot root = new DBNRoot();
    private final List<Consumer<DBNNode>> listeners = new CopyOnWriteArrayList<>();
    private DBPWorkspace listenedWorkspace;

    @NotNull
    public static DBNModel getInstance() {
        if (instance == null) {
            synchronized (DBNModel.class) {
                if (instance == null) {
                    instance = new DBNModel();
                }
            }
        }
        return instance;
    }

    private DBNModel() {
        try {
            ResourcesPlugin.getWorkspace().addResourceChangeListener(this::resourceChanged, IResourceChangeEvent.POST_CHANGE);
        } catch (IllegalStateException e) {
            log.debug("No Eclipse workspace: resource changes are not followed");
        }
    }

    @NotNull
    public DBNNode getRoot() {
        return root;
    }

    public void addListener(@NotNull Consumer<DBNNode> listener) {
        listeners.add(listener);
    }

    public void removeListener(@NotNull Consumer<DBNNode> listener) {
        listeners.remove(listener);
    }

    public void fireNodeUpdate(@NotNull DBNNode node) {
        for (Consumer<DBNNode> listener : listeners) {
            listener.accept(node);
        }
    }

    private void resourceChanged(IResourceChangeEvent event) {
        IResourceDelta delta = event.getDelta();
        if (delta == null) {
            return;
        }
        Set<IResource> changedContainers = new LinkedHashSet<>();
        try {
            delta.accept(d -> {
                if ((d.getKind() & (IResourceDelta.ADDED | IResourceDelta.REMOVED)) != 0 && d.getResource().getParent() != null) {
                    changedContainers.add(d.getResource().getParent());
                }
                return true;
            });
        } catch (CoreException e) {
            log.debug("Error reading resource changes: " + e.getMessage());
            return;
        }
        for (IResource container : changedContainers) {
            DBNNode node = NavigatorResources.findResourceNode(root, container);
            if (node != null) {
                node.resetChildren();
                fireNodeUpdate(node);
            }
        }
    }

    private class DBNRoot extends DBNNode implements DBPProjectListener {

        private final Map<DBPProject, DBNProject> projectNodes = new ConcurrentHashMap<>();

        DBNRoot() {
            super(null);
        }

        @NotNull
        @Override
        public String getNodeName() {
            return "Projects";
        }

        @Override
        public boolean allowsChildren() {
            return true;
        }

        @NotNull
        @Override
        protected List<DBNProject> loadChildren(@Nullable DBRProgressMonitor monitor) {
            DBPWorkspace workspace = DBWorkbench.getPlatform().getWorkspace();
            synchronized (this) {
                if (listenedWorkspace != workspace) {
                    workspace.addProjectListener(this);
                    listenedWorkspace = workspace;
                }
            }
            List<DBNProject> projects = new ArrayList<>();
            for (DBPProject project : workspace.getProjects()) {
                projects.add(projectNodes.computeIfAbsent(project, p -> new DBNProject(this, p)));
            }
            projectNodes.keySet().retainAll(workspace.getProjects());
            return projects;
        }

        @Override
        public void handleProjectAdd(DBPProject project) {
            projectsChanged();
        }

        @Override
        public void handleProjectRemove(DBPProject project) {
            DBNProject node = projectNodes.remove(project);
            if (node != null) {
                node.dispose();
            }
            projectsChanged();
        }

        @Override
        public void handleProjectUpdate(DBPProject project) {
            projectsChanged();
        }

        private void projectsChanged() {
            resetChildren();
            fireNodeUpdate(this);
        }
    }
}
