/*
 * Runs the team edition of the desktop application, where the workspace, configuration, files,
 * tasks, license and query manager are served through remote clients bound to the workspace
 * session. The constructor switches remote requests to async mode and registers a handler that
 * reacts to an expired refresh token: it shows a session-expired dialog once and keeps showing it
 * until the workbench restarts. Before the workspace is initialized, the local instance location
 * is cleared of non-hidden entries, the .remote folder and two Eclipse resource state folders, and
 * then the team policy provider is installed. createWorkspace creates the auth callback handler
 * that askFederatedAuth later passes to the identity provider, so the workspace has to exist
 * before federated login. Feature checks resolve the current session's role into LMRoleFeatures
 * once and cache it.
 */
package com.renritor.team.application;

import com.renritor.application.DBeaverApplicationPro;
import com.renritor.cloud.registry.CPCloudSessionProvider;
import com.renritor.cloud.registry.CloudProviderRegistry;
import com.renritor.ee.runtime.auth.IdentityProviderRegistry;
import com.renritor.model.auth.SMApplicationIdentityProvider;
import com.renritor.model.auth.SMAuthUtils;
import com.renritor.model.auth.SMFederatedAuthProvider;
import com.renritor.model.auth.SMSessionAuthCredentials;
import com.renritor.model.auth.SMSessionRemote;
import com.renritor.model.license.DBPLicenseService;
import com.renritor.model.qm.QMService;
import com.renritor.remote.client.AbstractRemoteClient;
import com.renritor.remote.client.dc.DCClientConfiguration;
import com.renritor.remote.client.dc.DCRemoteLicenseService;
import com.renritor.remote.client.rm.RMClientConfiguration;
import com.renritor.remote.client.rm.RemoteConfigurationController;
import com.renritor.remote.client.rm.RemoteFileController;
import com.renritor.remote.client.rm.RemoteTaskController;
import com.renritor.remote.workspace.DesktopWorkspaceRemote;
import com.renritor.remote.workspace.RemoteUserPreferenceStore;
import com.renritor.team.application.internal.TeamAppMessages;
import com.renritor.team.ui.TeamAuthCallbackHandler;
import com.renritor.team.workspace.TeamWorkspaceImpl;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.ui.PlatformUI;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.core.DBeaverActivator;
import org.jkiss.dbeaver.model.DBConfigurationController;
import org.jkiss.dbeaver.model.DBFileController;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.app.DBPApplicationConfigurator;
import org.jkiss.dbeaver.model.app.DBPPlatform;
import org.jkiss.dbeaver.model.app.DBPWorkspace;
import org.jkiss.dbeaver.model.auth.SMAuthInfo;
import org.jkiss.dbeaver.model.auth.SMSession;
import org.jkiss.dbeaver.model.qm.QMConfigurationProvider;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.RunnableWithResult;
import org.jkiss.dbeaver.model.secret.DBSDefaultTeamProvider;
import org.jkiss.dbeaver.model.security.exception.SMRefreshTokenExpiredException;
import org.jkiss.dbeaver.model.task.DBTTaskController;
import org.jkiss.dbeaver.registry.ApplicationPolicyProvider;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.app.standalone.ApplicationWorkbenchAdvisor;
import org.jkiss.dbeaver.utils.GeneralUtils;
import org.jkiss.utils.IOUtils;

/**
 * This class controls all aspects of the application's execution
 */
public class DBeaverApplicationTeam extends DBeaverApplicationPro implements DBPApplicationConfigurator, QMConfigurationProvider, SMFederatedAuthProvider, DBSDefaultTeamProvider {

    private static final Log log = Log.getLog(DBeaverApplicationTeam.class);
    /**
     * Cached by the first hasProductFeature call that finds auth info. While it stays null, every
     * feature except multi-fs reads as off.
     */
    private LMRoleFeatures roleFeatures;

    /**
     * Set from the remote-client exception handler so the session-expired dialog is scheduled
     * once, not once per failing request; atomic because the handler runs on request threads.
     */
    private final AtomicBoolean logoutPrompted = new AtomicBoolean();
    /**
     * Created in createWorkspace and handed both to the workspace and to the identity provider in
     * askFederatedAuth. It is null until the workspace is created.
     */
    private TeamAuthCallbackHandler teamAuthCallbackHandler;
    /**
     * Volatile so that the double-checked creation in getPreferenceStore publishes a fully built
     * store to other threads.
     */
    private volatile RemoteUserPreferenceStore preferenceStore;

    public DBeaverApplicationTeam() {
        super("DBeaverData", TeamConstants.TEAM_WORKSPACE_NAME, TeamConstants.TEAM_WORKSPACES_CONFIG_FILE);
        // Set in the constructor, so it already applies when the workspace and its remote clients
        // are created later.
        AbstractRemoteClient.setRunRequestsInAsyncMode(true);
        AbstractRemoteClient.addExceptionHandler(exception -> {
            // Only an expired refresh token triggers the prompt, and every other remote failure is
            // ignored by this handler.
            if (!(exception instanceof SMRefreshTokenExpiredException)) {
                return;
            }
            // compareAndSet lets exactly one request thread schedule the dialog. The flag is never
            // reset, so later expirations in the same run schedule nothing more.
            if (logoutPrompted.compareAndSet(false, true)) {
                // Dialogs must run on the UI thread, and asyncExec keeps the failing request
                // thread from blocking on the user.
                UIUtils.asyncExec(() -> {
                    // Prompt the user with a dialog and restart the application
                    do {
                        // If restart returns false, the workbench is still open, so the message is
                        // shown again and the user cannot keep working with the expired session.
                        DBWorkbench.getPlatformUI().showMessageBox(
                            TeamAppMessages.dialog_session_expired_title,
                            TeamAppMessages.dialog_session_expired_message,
                            false
                        );
                    } while (!PlatformUI.getWorkbench().restart());
                });
            }
        });
    }

    /**
     * Resolves the instance location URL to a path. A missing location, a malformed URI or a
     * non-file URI throws here, and beforeWorkspaceInitialization only logs that.
     */
    private void cleanupPreviousWorkspace() throws Exception {
        Location instanceLoc = Platform.getInstanceLocation();
        URL url = instanceLoc.getURL();

        Path workspacePath = Path.of(url.toURI());
        // .remote starts with a dot, so the loop below skips it, which is why it is removed
        // explicitly.
        cleanupFolder(workspacePath.resolve(".remote"));
        try (Stream<Path> wsFiles = Files.list(workspacePath)) {
            // Every entry whose name does not start with a dot is removed, while .metadata and
            // other dot entries are kept for the targeted cleanup below.
            wsFiles.forEach(path -> {
                if (!path.getFileName().toString().startsWith(".")) { // Skip all hidden files.
                    cleanupFolder(path);
                }
            });
        }

        // Cleanup specific files
        Path metadataPath = workspacePath.resolve(".metadata");
        Path pluginsFolder = metadataPath.resolve(".plugins");
        // Only these two plugin state folders are removed, and the rest of .metadata stays in
        // place.
        cleanupFolder(pluginsFolder.resolve("org.eclipse.core.filesystem"));
        cleanupFolder(pluginsFolder.resolve("org.eclipse.core.resources"));
    }

    /**
     * Missing paths are skipped, and delete errors are logged and swallowed, so one failure never
     * stops the remaining cleanup; this also lets it run inside the forEach lambda.
     */
    private void cleanupFolder(Path folder) {
        if (!Files.exists(folder)) {
            return;
        }
        try {
            IOUtils.deleteDirectory(folder);
        } catch (IOException e) {
            log.error("Error deleting folder " + folder, e);
        }
    }

    @Override
    public boolean isDistributed() {
        return true;
    }

    @Override
    public boolean hasProductFeature(String featureName) {
        // multi-fs is reported as on regardless of role, even before any session exists.
        if ("multi-fs".equals(featureName)) {
            return true;
        }
        // Resolved lazily because the role is only known once a session with auth info exists. A
        // failed lookup leaves the field null, so the next call tries again.
        if (roleFeatures == null) {
            SMAuthInfo authInfo = GeneralUtils.adapt(DBWorkbench.getPlatform().getWorkspace().getWorkspaceSession(), SMAuthInfo.class);
            if (authInfo != null) {
                // valueOf needs the role name to match a constant exactly, for example DEVELOPER.
                // Any other name throws IllegalArgumentException out of this method, and a null
                // name throws NullPointerException.
                roleFeatures = LMRoleFeatures.valueOf(authInfo.getAuthRole());
            } else {
                log.error("Cannot determine current auth info");
            }
        }

        // Every constant currently has an empty disabled set, so once any known role is cached,
        // every feature is reported as on.
        return roleFeatures != null && !roleFeatures.getDisabledFeatures().contains(featureName);
    }

    @Override
    protected ApplicationWorkbenchAdvisor createWorkbenchAdvisor() {
        return new TeamWorkbenchAdvisor(this);
    }

    @Override
    public void beforeWorkspaceInitialization() {
        super.beforeWorkspaceInitialization();
        try {
            // Runs after the parent's preparation and before the policy provider is set. A cleanup
            // failure is logged only, so startup continues and the provider is still installed.
            cleanupPreviousWorkspace();
        } catch (Exception e) {
            log.error("Error while cleaning workspace", e);
        }
        ApplicationPolicyProvider.setInstance(new TeamApplicationPolicyProvider());
    }

    @Override
    public TeamWorkspaceImpl createWorkspace(DBPPlatform platform) {
        teamAuthCallbackHandler = new TeamAuthCallbackHandler();
        return new TeamWorkspaceImpl(platform, loadEclipseWorkspace(), teamAuthCallbackHandler);
    }

    /**
     * Returns null when the workspace session cannot be adapted to a remote session.
     */
    private SMSessionRemote getRemoteSession() {
        SMSession spaceSession = DBWorkbench.getPlatform().getWorkspace().getWorkspaceSession();
        return DBUtils.getAdapter(SMSessionRemote.class, spaceSession);
    }

    @Override
    protected DBPLicenseService createLicenseService() {
        SMSessionRemote sessionRemote = getRemoteSession();
        // Without a remote session, the parent's license service is used instead.
        if (sessionRemote != null) {
            DCClientConfiguration clientConfig = DCClientConfiguration.builder(sessionRemote).build();
            return new DCRemoteLicenseService(clientConfig);
        }
        return super.createLicenseService();
    }

    @Override
    public QMService getQueryManagerService() {
        // The platform workspace must be a DesktopWorkspaceRemote, or the cast throws. When it has
        // no active query manager service, the parent's service is returned.
        QMService remoteService = ((DesktopWorkspaceRemote) DBWorkbench.getPlatform().getWorkspace()).getActiveQueryManagerService();
        if (remoteService != null) {
            return remoteService;
        }

        return super.getQueryManagerService();
    }

    @Override
    public DBConfigurationController createConfigurationController(String pluginId) {
        // Configuration is read and written through the RM client, with the .config folder under
        // the workspace metadata passed as the local path.
        Path confPath = DBWorkbench.getPlatform().getWorkspace().getMetadataFolder().resolve(".config");
        RMClientConfiguration rmClientConfiguration = getRmClientConfiguration();
        return new RemoteConfigurationController(rmClientConfiguration, confPath);
    }

    @Override
    public DBFileController createFileController() {
        return new RemoteFileController(getRmClientConfiguration());
    }

    @Override
    public DBTTaskController createTaskController() {
        return new RemoteTaskController(getRmClientConfiguration());
    }

    /**
     * Shared by the configuration, file and task controllers, so all three use the current
     * workspace's RM client configuration.
     */
    private RMClientConfiguration getRmClientConfiguration() {
        DesktopWorkspaceRemote workspace = (DesktopWorkspaceRemote) DBWorkbench.getPlatform().getWorkspace();
        return workspace.getRmClientConfiguration();
    }

    @Override
    protected boolean tryMigrateFromPreviousVersion(Path homeDir) {
        // Reports success without reading or changing homeDir.
        return true;
    }

    @Override
    public long getEventDispatchPeriod() {
        return 1000;
    }

    @Override
    public boolean updateFederatedCredentialsFromSession(DBRProgressMonitor monitor, String authContextType, String authSpaceTitle, SMSessionAuthCredentials credentials) throws DBException {
        // Runs the interactive federated login on the UI thread and blocks the caller until it
        // ends. A DBException inside it and a null result both come back as false.
        return Boolean.TRUE.equals(UIUtils.syncExec(new RunnableWithResult<>() {
            @Override
            public Boolean runWithResult() {
                try {
                    return askFederatedAuth(monitor, authContextType, authSpaceTitle, credentials);
                } catch (DBException e) {
                    log.debug(e);
                    return false;
                }
            }
        }));
    }

    @Override
    public boolean isWorkspaceSwitchingAllowed() {
        return true;
    }

    @Override
    public boolean isEarlyAccessProgram() {
        return false;
    }

    @Override
    public boolean isEarlyAccessBuild() {
        return false;
    }

    /**
     * Acquires an extra session from the global identity provider for authSpaceTitle, attaches it
     * to the primary session under authContextType, and then lets that context's cloud session
     * provider fill credentials from the primary session.
     */
    private boolean askFederatedAuth(
        DBRProgressMonitor monitor,
        String authContextType,
        String authSpaceTitle,
        SMSessionAuthCredentials credentials
    ) throws DBException {
        DBPWorkspace workspace = DBWorkbench.getPlatform().getWorkspace();
        SMApplicationIdentityProvider identityProvider = IdentityProviderRegistry.getInstance().getGlobalIdentityProvider();
        SMSession mainSession = SMAuthUtils.getPrimarySession(monitor, workspace);

        SMSession extraSession = identityProvider.acquireApplicationSession(
            monitor,
            authSpaceTitle,
            mainSession,
            workspace,
            teamAuthCallbackHandler
        );
        // Only a remote primary session can hold sub-sessions. For any other session the result is
        // false, even though the extra session was already acquired.
        if (mainSession instanceof SMSessionRemote sa) {
            // If aggregation fails, it returns before the credentials are touched.
            if (!sa.aggregateSubSession(authContextType, extraSession)) {
                return false;
            }
            CPCloudSessionProvider sessionProvider = CloudProviderRegistry.getInstance().getSessionProvider(authContextType);
            // With no session provider registered for authContextType, the result is false,
            // although the sub-session stays attached.
            if (sessionProvider != null) {
                return sessionProvider.updateCredentialsFromSession(mainSession, credentials);
            }
        }
        return false;
    }

    @Override
    public String getDefaultTeamId() {
        // Casts the workspace the same way as getQueryManagerService and reads the default team
        // from the remote app configuration.
        return ((DesktopWorkspaceRemote) DBWorkbench.getPlatform().getWorkspace()).getAppConfiguration().getDefaultTeamId();
    }

    @Override
    public RemoteUserPreferenceStore getPreferenceStore() {
        // Double-checked locking: the unsynchronized read skips the lock once the store exists,
        // and the second check inside the lock keeps two threads from each creating a store.
        if (preferenceStore == null) {
            synchronized (this) {
                if (preferenceStore == null) {
                    preferenceStore = new RemoteUserPreferenceStore(DBeaverActivator.getInstance().getPreferences());

                }
            }
        }

        return preferenceStore;
    }

    @Override
    public String defaultDistributedDriversFolderName() {
        return "team";
    }
}
