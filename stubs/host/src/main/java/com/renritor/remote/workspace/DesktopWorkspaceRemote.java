// Stand-in for the maker's remote workspace: the desktop workspace whose projects, configuration and events come from the Team server.
package com.renritor.remote.workspace;

import com.renritor.model.auth.SMSessionRemote;
import com.renritor.model.qm.QMService;
import com.renritor.model.security.SMControllerProvider;
import com.renritor.remote.client.dc.DCClientConfiguration;
import com.renritor.remote.client.dc.DCRemoteSecurityController;
import com.renritor.remote.client.rm.RMClientConfiguration;
import com.renritor.remote.client.rm.RemoteResourceController;
import com.renritor.remote.event.client.EventsClient;
import com.renritor.remote.model.dc.DCAppConfiguration;
import com.renritor.remote.model.dc.DCUserConfiguration;
import com.renritor.remote.model.tm.TMTaskInfoService;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.runtime.IPath;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.app.DBPPlatform;
import org.jkiss.dbeaver.model.auth.SMSession;
import org.jkiss.dbeaver.model.impl.app.BaseWorkspaceImpl;
import org.jkiss.dbeaver.model.rm.RMController;
import org.jkiss.dbeaver.model.security.SMController;

public abstract class DesktopWorkspaceRemote extends BaseWorkspaceImpl implements SMControllerProvider {

    private static final Log log = Log.getLog(DesktopWorkspaceRemote.class);

    private volatile RMClientConfiguration rmClientConfiguration;
    private volatile RemoteResourceController resourceController;
    private volatile TMTaskInfoService taskInfoService;
    private volatile EventsClient eventClient;
    private volatile DCAppConfiguration appConfiguration;
    private volatile DCUserConfiguration userConfiguration;

    protected DesktopWorkspaceRemote(@NotNull DBPPlatform platform, @NotNull IWorkspace eclipseWorkspace) {
        super(platform, eclipseWorkspace);
    }

    @Override
    protected boolean isLocalProject(@NotNull IProject project) {
        IPath location = project.getLocation();
        return location == null || !location.toPath().startsWith(getAbsolutePath().resolve(RemoteProjectImpl.REMOTE_FOLDER));
    }

    @Nullable
    public SMSessionRemote getRemoteSession() {
        return DBUtils.getAdapter(SMSessionRemote.class, getWorkspaceSession());
    }

    @NotNull
    private SMSessionRemote requireRemoteSession() {
        SMSessionRemote session = getRemoteSession();
        if (session == null) {
            throw new IllegalStateException("The workspace is not signed in to a server");
        }
        return session;
    }

    @Override
    protected void setWorkspaceSession(@Nullable SMSession session) {
        super.setWorkspaceSession(session);
        rmClientConfiguration = null;
        resourceController = null;
        taskInfoService = null;
        appConfiguration = null;
        userConfiguration = null;
    }

    @NotNull
    public RMClientConfiguration getRmClientConfiguration() {
        if (rmClientConfiguration == null) {
            rmClientConfiguration = RMClientConfiguration.of(requireRemoteSession());
        }
        return rmClientConfiguration;
    }

    @NotNull
    public DCClientConfiguration getQmClientConfiguration() {
        return DCClientConfiguration.builder(requireRemoteSession()).build();
    }

    @NotNull
    public RMController getResourceController() {
        if (resourceController == null) {
            resourceController = new RemoteResourceController(getRmClientConfiguration());
        }
        return resourceController;
    }

    @Nullable
    public QMService getActiveQueryManagerService() {
        return DBUtils.getAdapter(QMService.class, getWorkspaceSession());
    }

    @NotNull
    public TMTaskInfoService getTaskInfoService() {
        if (taskInfoService == null) {
            taskInfoService = new TMTaskInfoService(getRmClientConfiguration());
        }
        return taskInfoService;
    }

    @Nullable
    public EventsClient getEventClient() {
        return eventClient;
    }

    protected void startEventClient() {
        stopEventClient();
        SMSessionRemote session = requireRemoteSession();
        EventsClient client = new EventsClient(session.getRemoteServiceURL(), session.getRemoteCredentialsProvider());
        eventClient = client;
        client.start();
    }

    protected void stopEventClient() {
        EventsClient client = eventClient;
        eventClient = null;
        if (client != null) {
            client.close();
        }
    }

    @NotNull
    public DCAppConfiguration getAppConfiguration() {
        if (appConfiguration == null) {
            try {
                getResourceController();
                appConfiguration = resourceController.getAppConfiguration();
            } catch (DBException e) {
                log.error("Error reading application configuration from the server", e);
                return new DCAppConfiguration();
            }
        }
        return appConfiguration;
    }

    @NotNull
    public DCUserConfiguration getUserConfiguration() {
        if (userConfiguration == null) {
            try {
                DCClientConfiguration config = DCClientConfiguration.builder(requireRemoteSession()).build();
                userConfiguration = new DCRemoteSecurityController(config).getCurrentUserConfiguration();
            } catch (DBException e) {
                log.error("Error reading user configuration from the server", e);
                return new DCUserConfiguration();
            }
        }
        return userConfiguration;
    }

    @Nullable
    @Override
    public SMController getSecurityController() {
        return DBUtils.getAdapter(SMController.class, getWorkspaceSession());
    }

    @Override
    public void dispose() {
        stopEventClient();
        super.dispose();
    }
}
