// Stand-in for the host platform's base workspace: the projects of the Eclipse workspace and the workspace session.
package org.jkiss.dbeaver.model.impl.app;

import org.eclipse.core.internal.events.LifecycleEvent;
import org.eclipse.core.internal.resources.Workspace;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.runtime.CoreException;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPAdaptable;
import org.jkiss.dbeaver.model.app.DBPPlatform;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.app.DBPProjectListener;
import org.jkiss.dbeaver.model.app.DBPWorkspace;
import org.jkiss.dbeaver.model.auth.SMSession;
import org.jkiss.dbeaver.model.auth.SMSessionContext;
import org.jkiss.dbeaver.model.rcp.DesktopProjectImpl;
import org.jkiss.dbeaver.model.rcp.RCPProject;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BaseWorkspaceImpl implements DBPWorkspace, DBPAdaptable {

    private static final Log log = Log.getLog(BaseWorkspaceImpl.class);

    private static String localHostId;

    protected final IWorkspace eclipseWorkspace;
    private final SMSessionContext authContext = new SMSessionContext();
    private final Map<String, DBPProject> projects = new LinkedHashMap<>();
    private final List<DBPProjectListener> projectListeners = new CopyOnWriteArrayList<>();
    private volatile DBPProject activeProject;
    private volatile SMSession workspaceSession;
    private volatile boolean disposed;

    protected BaseWorkspaceImpl(@NotNull DBPPlatform platform, @NotNull IWorkspace eclipseWorkspace) {
        this.eclipseWorkspace = eclipseWorkspace;
        if (eclipseWorkspace instanceof Workspace ws) {
            ws.addLifecycleListener(this::handleLifecycleEvent);
        }
    }

    @NotNull
    public static synchronized String getLocalHostId() {
        if (localHostId == null) {
            String host;
            try {
                host = InetAddress.getLocalHost().getHostName();
            } catch (Exception e) {
                host = "localhost";
            }
            String seed = host + "/" + System.getProperty("user.name");
            localHostId = UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString();
        }
        return localHostId;
    }

    @NotNull
    @Override
    public IWorkspace getEclipseWorkspace() {
        return eclipseWorkspace;
    }

    @NotNull
    @Override
    public Path getAbsolutePath() {
        return eclipseWorkspace.getRoot().getLocation().toPath();
    }

    @NotNull
    @Override
    public Path getMetadataFolder() {
        return getAbsolutePath().resolve(".metadata");
    }

    @Override
    public void initializeProjects() throws DBException {
        for (IProject project : eclipseWorkspace.getRoot().getProjects()) {
            if (project.isOpen() && getProject(project) == null && isLocalProject(project)) {
                addProject(createLocalProject(project));
            }
        }
    }

    @NotNull
    protected DBPProject createLocalProject(@NotNull IProject project) {
        return new DesktopProjectImpl(this, project);
    }

    protected boolean isLocalProject(@NotNull IProject project) {
        return true;
    }

    @NotNull
    @Override
    public DBPProject createProject(@NotNull String name, @Nullable String description) throws DBException {
        IProject project = eclipseWorkspace.getRoot().getProject(name);
        if (project.exists()) {
            throw new DBException("Project '" + name + "' already exists");
        }
        try {
            var projectDescription = eclipseWorkspace.newProjectDescription(name);
            projectDescription.setComment(description);
            project.create(projectDescription, null);
            project.open(null);
        } catch (CoreException e) {
            throw new DBException("Error creating project '" + name + "'", e);
        }
        DBPProject result = getProject(project);
        return result != null ? result : addProject(createLocalProject(project));
    }

    private void handleLifecycleEvent(LifecycleEvent event) {
        if (disposed || !(event.resource instanceof IProject project)) {
            return;
        }
        if (event.kind == LifecycleEvent.PRE_PROJECT_OPEN && getProject(project) == null && isLocalProject(project)) {
            addProject(createLocalProject(project));
        } else if (event.kind == LifecycleEvent.PRE_PROJECT_DELETE || event.kind == LifecycleEvent.PRE_PROJECT_CLOSE) {
            DBPProject dbpProject = getProject(project);
            if (dbpProject != null) {
                removeProject(dbpProject);
            }
        }
    }

    @NotNull
    protected DBPProject addProject(@NotNull DBPProject project) {
        synchronized (projects) {
            projects.put(project.getId(), project);
        }
        for (DBPProjectListener listener : projectListeners) {
            listener.handleProjectAdd(project);
        }
        if (activeProject == null) {
            setActiveProject(project);
        }
        return project;
    }

    protected void removeProject(@NotNull DBPProject project) {
        synchronized (projects) {
            if (projects.remove(project.getId()) == null) {
                return;
            }
        }
        if (activeProject == project) {
            List<? extends DBPProject> rest = getProjects();
            setActiveProject(rest.isEmpty() ? null : rest.getFirst());
        }
        for (DBPProjectListener listener : projectListeners) {
            listener.handleProjectRemove(project);
        }
        project.dispose();
    }

    protected void fireProjectUpdate(@NotNull DBPProject project) {
        for (DBPProjectListener listener : projectListeners) {
            listener.handleProjectUpdate(project);
        }
    }

    @NotNull
    @Override
    public List<? extends DBPProject> getProjects() {
        synchronized (projects) {
            return new ArrayList<>(projects.values());
        }
    }

    @Nullable
    @Override
    public DBPProject getActiveProject() {
        return activeProject;
    }

    protected void setActiveProject(@Nullable DBPProject project) {
        activeProject = project;
    }

    @Nullable
    @Override
    public DBPProject getProject(@NotNull IProject project) {
        for (DBPProject p : getProjects()) {
            if (p instanceof RCPProject rp && project.equals(rp.getEclipseProject())) {
                return p;
            }
        }
        return null;
    }

    @Nullable
    @Override
    public DBPProject getProjectById(@NotNull String projectId) {
        synchronized (projects) {
            return projects.get(projectId);
        }
    }

    @Override
    public void addProjectListener(@NotNull DBPProjectListener listener) {
        projectListeners.add(listener);
    }

    @Override
    public void removeProjectListener(@NotNull DBPProjectListener listener) {
        projectListeners.remove(listener);
    }

    @Nullable
    @Override
    public SMSession getWorkspaceSession() {
        return workspaceSession;
    }

    protected void setWorkspaceSession(@Nullable SMSession session) {
        SMSession oldSession = workspaceSession;
        if (oldSession != null) {
            authContext.removeSession(oldSession);
        }
        workspaceSession = session;
        if (session != null) {
            authContext.addSession(session);
        }
    }

    @NotNull
    @Override
    public SMSessionContext getAuthContext() {
        return authContext;
    }

    @Override
    public boolean hasRealmPermission(@NotNull String permission) {
        return true;
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        return adapter.isInstance(workspaceSession) ? adapter.cast(workspaceSession) : null;
    }

    @Override
    public void dispose() {
        disposed = true;
        for (DBPProject project : getProjects()) {
            try {
                project.dispose();
            } catch (Exception e) {
                log.debug("Error disposing project " + project.getName(), e);
            }
        }
        synchronized (projects) {
            projects.clear();
        }
        SMSession session = workspaceSession;
        if (session != null) {
            setWorkspaceSession(null);
            session.close();
        }
    }
}
