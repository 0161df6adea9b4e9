/*
 * Holds the main data-center session for a workspace. It keeps the auth info and tokens, builds a
 * remote security controller and a secret controller from a copy of the client configuration that
 * carries its own credentials provider, and answers adapter requests for these services. The inner
 * credentials provider reads the current tokens on each request and replaces them on refresh, so
 * the controllers built here follow refreshed tokens. Sub-sessions from other auth providers can
 * be aggregated, and their auth info is listed after the main one. Closing hands over any sign-out
 * link, saves preferences and logs out before the base close runs.
 */
package com.renritor.team.auth;

import com.renritor.ee.runtime.auth.URLCallback;
import com.renritor.model.auth.OAuthOpenUrlActionHandler;
import com.renritor.model.auth.SMServerAPI;
import com.renritor.model.auth.SMSessionRemote;
import com.renritor.model.websocket.SessionEventChannelWaiter;
import com.renritor.remote.client.dc.DCClientConfiguration;
import com.renritor.remote.client.dc.DCRemoteSecurityController;
import com.renritor.remote.client.dc.DCSecretControllerRemote;
import com.renritor.team.workspace.events.TeamOAuthUrlActionHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPAdaptable;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.app.DBPWorkspace;
import org.jkiss.dbeaver.model.auth.SMAuthInfo;
import org.jkiss.dbeaver.model.auth.SMAuthSpace;
import org.jkiss.dbeaver.model.auth.SMCredentials;
import org.jkiss.dbeaver.model.auth.SMCredentialsProvider;
import org.jkiss.dbeaver.model.auth.SMSession;
import org.jkiss.dbeaver.model.auth.SMSessionContext;
import org.jkiss.dbeaver.model.auth.SMSessionPrincipal;
import org.jkiss.dbeaver.model.auth.SMSessionSecretKeeper;
import org.jkiss.dbeaver.model.secret.DBSSecretController;
import org.jkiss.dbeaver.model.secret.SecretControllerRegistry;
import org.jkiss.dbeaver.model.security.SMAdminController;
import org.jkiss.dbeaver.model.security.SMController;
import org.jkiss.dbeaver.model.security.SMTokens;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.utils.CommonUtils;

public class DCSessionGlobal extends DCSessionAbstract implements SMSessionRemote, SMSessionPrincipal, SMSessionSecretKeeper, DBPAdaptable {

    private static final Log log = Log.getLog(DCSessionGlobal.class);

    private final DBPWorkspace workspace;
    private final DCClientConfiguration clientConfig;
    private final SMServerAPI serverApiInfo;
    private final CallbackHandler callbackHandler;
    private final SMController smController;
    private final DBSSecretController secretController;

    /**
     * Auth info of aggregated sub-sessions, keyed by provider id. It stays null until the first
     * aggregation, and insertion order fixes the order in getAuthInfos. A later sub-session with
     * the same provider id replaces the earlier entry.
     */
    private Map<String, SMAuthInfo> extraAuthInfo;

    /**
     * Created lazily on the first admin adapter request. It is volatile so the double-checked lock
     * in getAdapter publishes a fully built controller to other threads.
     */
    private volatile SMAdminController adminController;

    /**
     * Reads dcTokens and dcAuthInfo on every call instead of copying them, so once
     * refreshSMSession swaps the tokens, later credentials carry the new access token.
     */
    private final SMCredentialsProvider credentialsProvider = new SMCredentialsProvider() {

        @Override
        public SMCredentials getActiveUserCredentials() {
            // Without tokens there is no active user, so callers get null credentials.
            if (dcTokens == null) {
                return null;
            }
            return new SMCredentials(
                dcTokens.getSmAccessToken(),
                dcAuthInfo.getAuthPermissions().getUserId(),
                dcAuthInfo.getAuthPermissions().getSessionId(),
                dcAuthInfo.getAuthPermissions().getPermissions());
        }

        @Override
        public synchronized void refreshSMSession() throws DBException {
            if (dcTokens == null) {
                return;
            }
            log.debug("Refreshing SM session");
            dcTokens = smController.refreshSession(dcTokens.getSmRefreshToken());
        }

    };

    public DCSessionGlobal(
        DBPWorkspace workspace,
        DCClientConfiguration clientConfig,
        SMAuthInfo dcAuthInfo,
        SMTokens dcTokens,
        SMServerAPI apiInfo,
        CallbackHandler callbackHandler
    ) throws DBException {
        super(dcAuthInfo, dcTokens);
        this.workspace = workspace;
        this.clientConfig = clientConfig;
        this.serverApiInfo = apiInfo;
        this.callbackHandler = callbackHandler;

        // The configuration copy wires the provider in both for credentials and as the refresh
        // hook, so the remote controllers can renew the SM session by themselves.
        SMCredentialsProvider credentialsProvider = getRemoteCredentialsProvider();
        DCClientConfiguration dcClientConfig = DCClientConfiguration.builder()
            .from(clientConfig)
            .setCredentialsProvider(credentialsProvider)
            .setRefreshSMSessionFunction(credentialsProvider::refreshSMSession)
            .setServerAPI(serverApiInfo)
            .build();

        this.smController = new DCRemoteSecurityController(dcClientConfig);

        // A named secret controller is taken from the registry unless the name is empty or starts
        // with "dc-". An empty name, or a name such as "dc-remote", falls back to the remote
        // data-center secret controller built on the same configuration.
        if (!CommonUtils.isEmpty(apiInfo.getSecretController()) && !apiInfo.getSecretController().startsWith("dc-")) {
            this.secretController = SecretControllerRegistry.getInstance().getAuthorizedSecretController(
                apiInfo.getSecretController(),
                credentialsProvider,
                this.workspace.getAuthContext()
            );
        } else {
            this.secretController = new DCSecretControllerRemote(dcClientConfig);
        }
    }

    @Override
    public SMAuthSpace getSessionSpace() {
        return workspace;
    }

    @Override
    public SMSessionContext getSessionContext() {
        return workspace.getAuthContext();
    }

    @Override
    public SMSessionPrincipal getSessionPrincipal() {
        return this;
    }

    @Override
    public String getUserDomain() {
        return null;
    }

    @Override
    public String getUserName() {
        return dcAuthInfo.getAuthPermissions().getUserId();
    }

    @Override
    public String getRemoteServiceURL() {
        return clientConfig.getApiUrl();
    }

    @Override
    public SMCredentialsProvider getRemoteCredentialsProvider() {
        return credentialsProvider;
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        if (adapter == SMController.class) {
            return adapter.cast(smController);
        } else if (adapter == SMAdminController.class) {
            // Only credentials that grant the admin permission get an admin controller. Otherwise
            // control falls through to the base adapter lookup.
            if (credentialsProvider.hasPermission("admin")) {
                if (adminController == null) {
                    synchronized (this) {
                        if (adminController == null) {
                            // Built from this session itself rather than from the stored
                            // clientConfig.
                            var clientConfig = DCClientConfiguration.builder(this).build();
                            adminController = new DCRemoteSecurityController(clientConfig);
                        }
                    }
                }
                return adapter.cast(adminController);
            }
        } else if (adapter == DCClientConfiguration.class) {
            return adapter.cast(clientConfig);
        } else if (adapter == SMServerAPI.class) {
            return adapter.cast(serverApiInfo);
        } else if (adapter == OAuthOpenUrlActionHandler.class) {
            // A new handler is created on every request.
            return (T) new TeamOAuthUrlActionHandler();
        } else if (adapter == SessionEventChannelWaiter.class) {
            // Delegated to the workspace's own adapter lookup.
            return adapter.cast(DBUtils.getAdapter(SessionEventChannelWaiter.class, workspace));
        }
        return super.getAdapter(adapter);
    }

    @Override
    public void close() {
        // The sign-out link is handed over first. A failure there is only logged, so the logout
        // still proceeds.
        if (!CommonUtils.isEmpty(dcAuthInfo.getSignOutLink())) {
            try {
                // Pass sign-out link to the callback handler
                callbackHandler.handle(new Callback[]{
                    new URLCallback(dcAuthInfo.getSignOutLink())
                });
            } catch (Exception e) {
                log.debug(e);
            }
        }

        try {
            // Only a session that holds tokens saves preferences and logs out. A failed preference
            // save is logged at debug level and does not stop the logout, and any other failure is
            // logged so that super.close always runs.
            if (dcTokens != null) {
                try {
                    DBWorkbench.getPlatform().getPreferenceStore().save();
                } catch (Exception e) {
                    log.debug("Error saving user preferences to server", e);
                }

                smController.logout();
            }
        } catch (Exception e) {
            log.error("Error closing remote DC session", e);
        }

        super.close();
    }

    public DBSSecretController getSecretController() {
        return secretController;
    }

    @Override
    public List<SMAuthInfo> getAuthInfos() {
        // With no sub-sessions, this returns a single-element list holding the main info.
        // Otherwise it returns a new list with the main info first, then the sub-session infos in
        // insertion order.
        if (extraAuthInfo == null) {
            return Collections.singletonList(dcAuthInfo);
        } else {
            List<SMAuthInfo> infos = new ArrayList<>();
            infos.add(dcAuthInfo);
            infos.addAll(extraAuthInfo.values());
            return infos;
        }
    }

    @Override
    public SMServerAPI getServerApi() {
        return serverApiInfo;
    }

    @Override
    public boolean aggregateSubSession(String authProviderId, SMSession subSession) {
        // Only sub-sessions that adapt to SMAuthInfo are recorded. Returning false tells the
        // caller nothing was aggregated.
        SMAuthInfo eai = DBUtils.getAdapter(SMAuthInfo.class, subSession);
        if (eai != null) {
            if (extraAuthInfo == null) {
                extraAuthInfo = new LinkedHashMap<>();
            }
            extraAuthInfo.put(authProviderId, eai);
            return true;
        }
        return false;
    }

}
