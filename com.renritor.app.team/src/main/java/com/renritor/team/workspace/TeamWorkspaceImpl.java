/*
 * A workspace that signs in to the Team server once, when it has no session and has been marked
 * ready, then starts the event client. It then adds a TeamProjectImpl for each accessible server
 * project it does not yet hold, and registers a post-change listener that sends each team
 * project's delta to TeamProjectImpl.handleResourceDelta. The cache methods add, update or remove
 * local projects in response to the server. A run-id field guarded by a lock lets other threads
 * wait until markEventClientReady reports that the event channel is up; startEventClient resets
 * it.
 */
package com.renritor.team.workspace;

import com.renritor.ee.runtime.auth.IdentityProviderRegistry;
import com.renritor.model.auth.SMApplicationIdentityProvider;
import com.renritor.model.auth.SMSessionRemote;
import com.renritor.model.websocket.SessionEventChannelWaiter;
import com.renritor.remote.workspace.DesktopWorkspaceRemote;

import javax.security.auth.callback.CallbackHandler;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.runtime.CoreException;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.app.DBPPlatform;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.auth.SMCredentials;
import org.jkiss.dbeaver.model.auth.SMSession;
import org.jkiss.dbeaver.model.rm.RMProject;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;

/**
 * Workspace of the team edition. It signs in to the Team server through the global identity
 * provider, keeps that session as the workspace session, and shows the server projects the user
 * can access as team projects of the Eclipse workspace.
 */
public class TeamWorkspaceImpl extends DesktopWorkspaceRemote implements SessionEventChannelWaiter {

    private static final Log log = Log.getLog(TeamWorkspaceImpl.class);

    private final CallbackHandler authCallbackHandler;
    /**
     * Kept in a field so that dispose removes the same listener instance that initializeProjects
     * registered.
     */
    private final IResourceChangeListener resourceChangeListener = this::handleResourceChange;
    private final Object eventChannelLock = new Object();
    private volatile boolean readyToAuthenticate;
    /**
     * Null means the event client is not ready yet; an empty string means it is ready but reported
     * no run id.
     */
    private volatile String eventClientRunId;

    public TeamWorkspaceImpl(@NotNull DBPPlatform platform, @NotNull IWorkspace eclipseWorkspace, @NotNull CallbackHandler authCallbackHandler) {
        super(platform, eclipseWorkspace);
        this.authCallbackHandler = authCallbackHandler;
    }

    /**
     * Sign-in may show dialogs, so it is allowed only once the workbench can show them.
     */
    public void markReadyToAuthenticate() {
        readyToAuthenticate = true;
    }

    @Override
    public void initializeProjects() throws DBException {
        // Sign-in happens only when no session is set; a workspace whose session was set
        // beforehand skips it and never starts the event client here.
        if (getWorkspaceSession() == null) {
            if (!readyToAuthenticate) {
                // Refusing here, instead of opening dialogs, makes markReadyToAuthenticate a
                // precondition for a first initialization.
                throw new DBException("Workspace is not ready for authentication");
            }
            SMApplicationIdentityProvider identityProvider = IdentityProviderRegistry.getInstance().getGlobalIdentityProvider();
            SMSession session = identityProvider.acquireApplicationSession(
                new VoidProgressMonitor(),
                null,
                null,
                this,
                authCallbackHandler
            );
            if (session == null) {
                throw new DBException("Authentication failed");
            }
            setWorkspaceSession(session);
            // The event client is started only after a fresh sign-in.
            startEventClient();
        }
        super.initializeProjects();
        for (RMProject rmProject : getResourceController().listAccessibleProjects()) {
            // Projects already known to the workspace are skipped, so the server's list only adds
            // projects that are missing.
            if (getProjectById(rmProject.getId()) == null) {
                addTeamProject(rmProject);
            }
        }
        getEclipseWorkspace().addResourceChangeListener(resourceChangeListener, IResourceChangeEvent.POST_CHANGE);
    }

    /**
     * The project is opened before it is added, so listeners get a project with its resources.
     */
    @NotNull
    private TeamProjectImpl addTeamProject(@NotNull RMProject rmProject) {
        TeamProjectImpl project = new TeamProjectImpl(this, rmProject);
        project.ensureOpen();
        addProject(project);
        return project;
    }

    @NotNull
    @Override
    public DBPProject createProject(@NotNull String name, @Nullable String description) throws DBException {
        // The project is created on the server first, then the returned description is opened
        // locally and added.
        return addTeamProject(getResourceController().createProject(name, description));
    }

    public void addProjectToCache(@NotNull String projectId) throws DBException {
        if (getProjectById(projectId) != null) {
            return;
        }
        RMProject rmProject = getResourceController().getProject(projectId);
        // If the server does not know the id, the call fails instead of adding an empty project.
        if (rmProject == null) {
            throw new DBException("Project '" + projectId + "' not found on the server");
        }
        addTeamProject(rmProject);
    }

    public void updateProjectInCache(@NotNull String projectId, @Nullable RMProject projectInfo) throws DBException {
        // An unknown id, or a project that is not a team project, is loaded from the server as a
        // new project, and projectInfo is ignored.
        if (!(getProjectById(projectId) instanceof TeamProjectImpl project)) {
            addProjectToCache(projectId);
            return;
        }
        // A description supplied with the event is used as is; otherwise it is fetched from the
        // server, and if that fetch returns null nothing changes and no update event is fired.
        RMProject rmProject = projectInfo != null ? projectInfo : getResourceController().getProject(projectId);
        if (rmProject != null) {
            project.setRMProject(rmProject);
            fireProjectUpdate(project);
        }
    }

    /**
     * Only the local copy is dropped: the project is removed from the workspace before its
     * Eclipse project is deleted, so the deletion is not written back to the server.
     */
    public void removeProjectFromCache(@NotNull String projectId) throws DBException {
        if (!(getProjectById(projectId) instanceof TeamProjectImpl project)) {
            return;
        }
        removeProject(project);
        try {
            // Both flags are true, so the local files are deleted along with the project, even if
            // Eclipse considers them out of sync.
            project.getEclipseProject().delete(true, true, null);
        } catch (CoreException e) {
            throw new DBException("Error deleting local copy of project '" + project.getName() + "'", e);
        }
    }

    public void markEventClientReady(@Nullable String applicationRunId) {
        synchronized (eventChannelLock) {
            // A null id becomes an empty string so that waiters still see the channel as ready.
            eventClientRunId = applicationRunId == null ? "" : applicationRunId;
            eventChannelLock.notifyAll();
        }
    }

    @Override
    public boolean waitForEventChannel(long timeoutMillis) throws InterruptedException {
        // The deadline is fixed before the lock is taken, so time spent waiting for the lock
        // counts against the timeout.
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (eventChannelLock) {
            // The loop recomputes the remaining time after each wakeup. For example, with a 5000
            // ms timeout and an early wakeup after 2000 ms, it waits about 3000 ms more. A timeout
            // of 0 returns false at once unless the channel is already ready, so wait(0), which
            // has no time limit, is never reached.
            while (eventClientRunId == null) {
                long rest = deadline - System.currentTimeMillis();
                if (rest <= 0) {
                    return false;
                }
                eventChannelLock.wait(rest);
            }
            return true;
        }
    }

    @Override
    protected void startEventClient() {
        // Clearing the id before the client starts makes waiters block until this run reports
        // ready, instead of seeing a previous run's id.
        eventClientRunId = null;
        super.startEventClient();
    }

    @Override
    public boolean hasRealmPermission(@NotNull String permission) {
        SMSessionRemote session = getRemoteSession();
        // With no remote session, no credentials provider or no active credentials, every
        // permission check returns false.
        SMCredentials credentials = session == null || session.getRemoteCredentialsProvider() == null
            ? null
            : session.getRemoteCredentialsProvider().getActiveUserCredentials();
        return credentials != null && credentials.hasPermission(permission);
    }

    public boolean isAdmin() {
        return hasRealmPermission("admin");
    }

    private void handleResourceChange(@NotNull IResourceChangeEvent event) {
        IResourceDelta delta = event.getDelta();
        if (delta == null) {
            return;
        }
        // Only the root delta's direct children are read, and each of them is a project delta.
        for (IResourceDelta projectDelta : delta.getAffectedChildren()) {
            // Deltas of projects this workspace does not map to a TeamProjectImpl are ignored,
            // including projects already removed from the cache.
            if (projectDelta.getResource() instanceof IProject project && getProject(project) instanceof TeamProjectImpl teamProject) {
                teamProject.handleResourceDelta(projectDelta);
            }
        }
    }

    /**
     * Closing the session signs out on the server.
     */
    @Override
    public void dispose() {
        // The listener is removed first so that no resource events reach projects while the
        // workspace is being disposed.
        getEclipseWorkspace().removeResourceChangeListener(resourceChangeListener);
        super.dispose();
    }
}
