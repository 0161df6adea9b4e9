/*
 * Finds a domain controller endpoint for a workspace, signs the user in against it and returns a
 * remote session. acquireApplicationSession resolves the server URL from a saved workspace file, a
 * system property, an environment variable or, on Windows, the registry, and prompts the user when
 * none passes validation. Each candidate is normalized and probed, which also caches the server
 * API description in serverInfo and serverEndpoint. It then fetches the server's auth providers,
 * lets the user pick one and enter credentials, and authenticates. An in-progress answer starts a
 * browser flow that is watched over a WebSocket or by polling. Prompt choices and server lists are
 * written back to workspace metadata files for the next run.
 */
package com.renritor.team.auth;

import com.renritor.lm.api.LMRole;
import com.renritor.model.auth.SMApplicationIdentityProvider;
import com.renritor.model.auth.SMAuthProcessInteractive;
import com.renritor.model.auth.SMAuthPromptConfiguration;
import com.renritor.model.auth.SMClientUtils;
import com.renritor.model.auth.SMServerAPI;
import com.renritor.model.auth.SMSessionRemote;
import com.renritor.remote.client.dc.DCClientConfiguration;
import com.renritor.remote.client.dc.DCRemoteSecurityController;
import com.renritor.remote.client.dc.json.DCClientUtils;
import com.renritor.team.ui.AuthProgressDialog;
import com.renritor.team.ui.TeamAuthUI;
import com.renritor.team.ui.internal.TeamMessages;
import com.google.gson.Gson;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import javax.net.ssl.SSLException;
import javax.security.auth.callback.CallbackHandler;

import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.app.DBPWorkspace;
import org.jkiss.dbeaver.model.auth.AuthPropertyDescriptor;
import org.jkiss.dbeaver.model.auth.AuthPropertyEncryption;
import org.jkiss.dbeaver.model.auth.SMAuthInfo;
import org.jkiss.dbeaver.model.auth.SMAuthStatus;
import org.jkiss.dbeaver.model.auth.SMSession;
import org.jkiss.dbeaver.model.impl.app.BaseWorkspaceImpl;
import org.jkiss.dbeaver.model.impl.app.LocalWorkspaceSession;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.security.SMAuthCredentialsProfile;
import org.jkiss.dbeaver.model.security.SMAuthProviderCustomConfiguration;
import org.jkiss.dbeaver.model.security.SMAuthProviderDescriptor;
import org.jkiss.dbeaver.model.security.SMTokens;
import org.jkiss.dbeaver.model.websocket.WSUtils;
import org.jkiss.dbeaver.runtime.DBInterruptedException;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.utils.RuntimeUtils;
import org.jkiss.utils.BaseWebSocketClient;
import org.jkiss.utils.CommonUtils;

public class DCIdentityProvider implements SMApplicationIdentityProvider {

    private static final Log log = Log.getLog(DCIdentityProvider.class);
    /**
     * Looked up case-insensitively, first as a system property and then as an environment
     * variable.
     */
    private static final String PROP_DC_SERVER_URL = "DBEAVER_DOMAIN_CONTROLLER";
    /**
     * Registry subkey and value name, read first under the current-user hive and then under the
     * local-machine hive.
     */
    private static final String PROP_REGISTRY_DBEAVER = "Software\\DBeaverTeam";
    private static final String PROP_REGISTRY_SERVER_URL = "DomainControllerURL";

    /**
     * Both files live in the workspace metadata folder: the first is a Java properties file of
     * server URLs, the second is JSON holding the last prompt selections.
     */
    public static final String DC_CONFIG_FILE = "domain-controller.properties";
    public static final String CRED_CONFIG_FILE = ".last-prompt-credentials.json";

    private final DCConfiguration dcConfiguration = new DCConfiguration();
    /**
     * serverEndpoint and serverInfo form a one-entry cache written by tryServerAccessible. The
     * session builder reads serverInfo, so a probe must have succeeded before authentication.
     */
    private String serverEndpoint;
    private SMServerAPI serverInfo;
    /**
     * Rebuilt on every pass of the authentication loop.
     */
    private SMAuthPromptConfiguration promptConfiguration;

    /**
     * Used only by the federated browser flow; closeAuthSocket clears both once the progress
     * dialog ends.
     */
    private volatile BaseWebSocketClient webSocketClient;
    private volatile WebSocket authSocket;

    public boolean isDefaultForCurrentEnvironment() {
        return true;
    }

    /**
     * Tries sources in priority order and stops at the first one that leaves the configuration
     * complete. Every candidate goes through getValidServerURL, which probes the server over the
     * network, so a missing or unreachable value becomes null and the next source is tried. Each
     * setDomainControllerURL call replaces the previous value.
     */
    private boolean detectDomainControllerEndpoint(DBPWorkspace workspace) throws DBException {
        loadDomainControllerProperties(workspace);

        if (dcConfiguration.isComplete()) {
            return true;
        }
        // Try system properties
        dcConfiguration.setDomainControllerURL(getValidServerURL(RuntimeUtils.getSystemPropertyIgnoreCase(PROP_DC_SERVER_URL)));
        if (dcConfiguration.isComplete()) {
            return true;
        }
        // Try env variables
        dcConfiguration.setDomainControllerURL(getValidServerURL(RuntimeUtils.getSystemEnvIgnoreCase(PROP_DC_SERVER_URL)));
        if (dcConfiguration.isComplete()) {
            return true;
        }
        if (RuntimeUtils.isWindows()) {
            // Try registry
            String dcURL = getAddressFromRegistry();
            if (dcURL != null) {
                dcConfiguration.setDomainControllerURL(getValidServerURL(dcURL));
            }
        }
        return dcConfiguration.isComplete();
    }

    /**
     * Returns the trimmed value from the current-user hive if it is non-blank, otherwise from the
     * local-machine hive, otherwise null. A blank value in the first hive falls through to the
     * second.
     */
    private static String getAddressFromRegistry() {

        if (Advapi32Util.registryKeyExists(
            WinReg.HKEY_CURRENT_USER,
            PROP_REGISTRY_DBEAVER))
        {
            String dcURL = CommonUtils.toString(Advapi32Util.registryGetValue(
                WinReg.HKEY_CURRENT_USER,
                PROP_REGISTRY_DBEAVER,
                PROP_REGISTRY_SERVER_URL
            ), null);
            if (!CommonUtils.isEmptyTrimmed(dcURL)) {
                return dcURL.trim();
            }
        }

        if (Advapi32Util.registryKeyExists(
            WinReg.HKEY_LOCAL_MACHINE,
            PROP_REGISTRY_DBEAVER))
        {
            String dcURL = CommonUtils.toString(Advapi32Util.registryGetValue(
                WinReg.HKEY_LOCAL_MACHINE,
                PROP_REGISTRY_DBEAVER,
                PROP_REGISTRY_SERVER_URL
            ), null);
            if (!CommonUtils.isEmptyTrimmed(dcURL)) {
                return dcURL.trim();
            }
        }

        return null;
    }

    /**
     * Loops until it returns a session. After an authentication error the message is shown and the
     * provider prompt repeats, while failures outside the try block, such as an unreachable server
     * or a non-remote main session, propagate. A remote mainSession lends its credentials provider
     * to the client.
     */
    @Override
    public SMSession acquireApplicationSession(
        DBRProgressMonitor monitor,
        String authTitle,
        SMSession mainSession,
        DBPWorkspace workspace,
        CallbackHandler handler
    ) throws DBException {
        // Set when the URL came from the user or from a server switch, so that it is persisted
        // only after a successful login.
        boolean saveDcConfig = false;
        boolean isServerURLDetected = detectDomainControllerEndpoint(workspace);
        if (!isServerURLDetected) {
            // Re-prompts, showing the last failed URL, until the input validates or the user
            // cancels, which returns null.
            while(true) {
                String serverURL = TeamAuthUI.showParameterPrompt(dcConfiguration.getFailedServerURL());
                if (serverURL == null) {
                    throw new DBInterruptedException("No server endpoint");
                }
                serverURL = getValidServerURL(serverURL, true);
                if (serverURL != null) {
                    dcConfiguration.setDomainControllerURL(serverURL);
                    saveDcConfig = true;
                    break;
                }
            }
            if (!dcConfiguration.isComplete()) {
                throw new DBException("Empty DC endpoint");
            }
        }
        String localhostId = BaseWorkspaceImpl.getLocalHostId();

        String dcURL = normalizeServerURL(dcConfiguration.getDomainControllerURL());

        while (true) {
            DCClientConfiguration.Builder configurationBuilder = DCClientConfiguration.builder()
                .setServerAPI(serverInfo)
                .setApiUrl(dcURL);

            if (mainSession instanceof SMSessionRemote mainRemoteSession) {
                configurationBuilder.setCredentialsProvider(mainRemoteSession.getRemoteCredentialsProvider());
            } else if (mainSession != null) {
                throw new DBException("Cannot acquire not remote session");
            }
            DCClientConfiguration clientConfig = configurationBuilder.build();

            DCRemoteSecurityController svc = new DCRemoteSecurityController(clientConfig);

            // Get auth providers configured from DC server
            SMAuthProviderDescriptor[] authProviders;
            // Failure to list providers is wrapped and thrown out of the loop, ending the login.
            try {
                authProviders = svc.getAvailableAuthProviders();
            } catch (Exception e) {
                throw new DBException("Can't contact with remote DC server: " + e.getMessage(), e);
            }

            promptConfiguration = new SMAuthPromptConfiguration(serverInfo, authProviders, null, Map.of());
            promptConfiguration.setAuthTitle(authTitle);
            promptConfiguration.setMainSession(mainSession);
            // Saved selections and unencrypted values prefill the prompt before the UI shows it.
            loadLastSavedConfiguration(promptConfiguration, workspace);
            promptConfiguration = TeamAuthUI.doProviderAuthentication(workspace, promptConfiguration, dcConfiguration);
            // The user picked another server in the prompt. It is probed first; on failure the
            // error is shown and the prompt repeats with the old server.
            if (dcConfiguration.getNewServerURL() != null) {
                try {
                    serverInfo = tryServerAccessible(dcConfiguration.getNewServerURL());
                } catch (DBException e) {
                    TeamAuthUI.showInformationMessage(SWT.ICON_ERROR, e.getMessage());
                    continue;
                }
                dcURL = dcConfiguration.getNewServerURL();
                // New server is accessible
                dcConfiguration.getOtherServers().addFirst(dcConfiguration.getDomainControllerURL());
                dcConfiguration.getOtherServers().remove(dcURL);
                dcConfiguration.setDomainControllerURL(dcURL);
                saveDcConfig = true;
                continue;
            }

            // sessionParams is sent empty. userCredentials is a copy, so the encryption below
            // changes only what goes to the server, not the values held by the prompt
            // configuration.
            Map<String, Object> sessionParams = new LinkedHashMap<>();
            Map<String, Object> userCredentials = new LinkedHashMap<>(promptConfiguration.getAuthCredentials());
            {
                // Encrypt credential values which require encryption
                SMAuthCredentialsProfile credProfile = promptConfiguration.getSelectedProfile();
                for (AuthPropertyDescriptor prop : credProfile.getCredentialParameters()) {
                    if (prop.getEncryption() != AuthPropertyEncryption.none) {
                        Object propValue = userCredentials.get(prop.getId());
                        if (propValue != null) {
                            // Replaces the value with its string form encrypted by the property's
                            // own encryption mode.
                            String encValue = prop.getEncryption().encrypt("", String.valueOf(propValue));
                            userCredentials.put(prop.getId(), encValue);
                        }
                    }
                }
            }
            // Only a top-level login remembers its prompt choices.
            if (mainSession == null) {
                savePromptConfiguration(promptConfiguration, workspace);
            }

            // Joins the workspace id reported by the server with this host's id; for example, ws1
            // and h42 give ws1-h42.
            final String appSessionId = serverInfo.getApplicationWorkspaceId() + "-" + localhostId;

            try {
                SMAuthInfo dcAuthInfo = svc.authenticate(
                    appSessionId,
                    mainSession == null ? null : mainSession.getSessionId(),
                    sessionParams,
                    LocalWorkspaceSession.DB_SESSION_TYPE,
                    promptConfiguration.getSelectedProviderId(),
                    promptConfiguration.getSelectedConfigurationId(),
                    userCredentials,
                    false);
                // One-element array so that the anonymous completion checker can store the final
                // auth info. It starts as the initial response.
                SMAuthInfo[] finalAuthInfo = new SMAuthInfo[]{dcAuthInfo};
                switch (dcAuthInfo.getAuthStatus()) {
                    // The server expects the user to finish in a web browser; a dialog waits while
                    // completion is checked every update period.
                    case IN_PROGRESS -> {
                        SMAuthProviderCustomConfiguration cc = promptConfiguration.getSelectedCustomConfiguration();
                        SMAuthProcessInteractive<SMAuthInfo> authProcess = new SMAuthProcessInteractive<>(
                            "Federated authorization (" + cc.getDisplayName() + ")",
                            "Perform federated authorization in web browser",
                            null,
                            dcAuthInfo) {
                            @Override
                            public boolean checkForCompletion(DBRProgressMonitor monitor) throws DBException {
                                // Cancel ends the wait without touching finalAuthInfo, so it still
                                // holds the in-progress response and the status check after the
                                // dialog throws.
                                if (isCanceled()) {
                                    return true;
                                }
                                if (dcAuthInfo.getAuthAttemptId() == null) {
                                    throw new DBException("Auth attempt missing");
                                }
                                // In legacy mode the server is polled for this attempt's status;
                                // otherwise the result or error already stored on the process is
                                // read.
                                if (isLegacyAuth()) {
                                    // poll for results
                                    SMAuthInfo newStatus = svc.getAuthStatus(dcAuthInfo.getAuthAttemptId());
                                    setResult(newStatus);
                                }
                                if (getError() != null) {
                                    Throwable error = getError();
                                    throw new DBException("Auth error: " + error.getMessage(), error);
                                } else switch (getResult().getAuthStatus()) {
                                    case IN_PROGRESS:
                                        return false;
                                    case ERROR:
                                        throw new DBException(getResult().getError());
                                    default:
                                        finalAuthInfo[0] = getResult();
                                        return true;
                                }
                            }
                        };
                        // Servers that isServerLegacy flags for the given version use polling. For
                        // other servers, a socket failure is logged and polling is used instead,
                        // so the flow can still complete.
                        if (SMClientUtils.isServerLegacy(serverInfo, "25.0.2")) {
                            authProcess.setLegacyAuth(true);
                        } else {
                            try {
                                // Connect to auth socket
                                connectAuthSocket(authProcess, dcAuthInfo, dcConfiguration);
                            } catch (DBException e) {
                                log.error("Failed to connect to the DC authorization socket, use legacy auth mechanism", e);
                                authProcess.setLegacyAuth(true);
                            }
                        }
                        authProcess.setUpdatePeriod(2000);
                        authProcess.setAuthenticationURL(dcAuthInfo.getRedirectUrl());
                        try {
                            AuthProgressDialog dialog = new AuthProgressDialog(UIUtils.getActiveShell(), authProcess);
                            dialog.open();
                        } catch (Exception e) {
                            throw new DBException(e.getMessage(), e);
                        } finally {
                            // The socket is closed whether the dialog ends normally or fails.
                            closeAuthSocket();
                        }
                        // For example, a canceled dialog leaves finalAuthInfo[0] as the
                        // IN_PROGRESS response, so this throws.
                        if (finalAuthInfo[0].getAuthStatus() != SMAuthStatus.SUCCESS) {
                            throw new DBException("Authentication has been canceled");
                        }
                    }
                    case ERROR -> {
                        throw new DBException(dcAuthInfo.getError());
                    }
                }

                // Persisting at this point keeps a prompted or switched URL only once the server
                // has accepted a login.
                if (saveDcConfig && mainSession == null) {
                    saveDomainControllerProperties(workspace);
                }

                SMAuthInfo authInfo = finalAuthInfo[0];
                // License role checks apply to top-level sessions only. No role, VIEWER or EDITOR
                // stops the login, and the catch below then brings the prompt back.
                if (mainSession == null) {
                    LMRole role = CommonUtils.valueOf(LMRole.class, authInfo.getAuthRole());
                    if (role == null) {
                        throw new DBException("No license role assigned to user " + authInfo.getAuthPermissions().getUserId());
                    }

                    if (role == LMRole.VIEWER) {
                        throw new DBException("Viewer role is not supported in desktop application");
                    }
                    if (role == LMRole.EDITOR) {
                        throw new DBException("Editor role is not supported in desktop application");
                    }
                }

                // Tokens are created only on SUCCESS; any other non-error status that reaches this
                // point leaves them null.
                SMTokens dcTokens = null;
                if (authInfo.getAuthStatus() == SMAuthStatus.SUCCESS) {
                    dcTokens = new SMTokens(authInfo.getSmAccessToken(), authInfo.getSmRefreshToken());
                }

                // A DCSessionGlobal main session gets a federated session built on it. Otherwise a
                // new global session is created from the client configuration and the server API.
                if (mainSession instanceof DCSessionGlobal sg) {
                    return new DCSessionFederated(sg, finalAuthInfo[0], dcTokens);
                } else {
                    return new DCSessionGlobal(workspace, clientConfig, finalAuthInfo[0], dcTokens, serverInfo, handler);
                }
            } catch (DBException e) {
                // Shows the message and lets the loop start over with a fresh prompt.
                handleAuthError(e);
            }
        }
    }

    /**
     * Sends a normal close only while the output side is still open, then drops both references so
     * the next federated login builds a new client.
     */
    private void closeAuthSocket() {
        if (authSocket != null) {
            if (!authSocket.isOutputClosed()) {
                authSocket.sendClose(WebSocket.NORMAL_CLOSURE, "");
            }
            authSocket = null;
        }
        if (webSocketClient != null) {
            webSocketClient.close();
            webSocketClient = null;
        }
    }

    /**
     * Any failure is rethrown as DBException so that the caller can fall back to polling.
     */
    private void connectAuthSocket(
        SMAuthProcessInteractive<SMAuthInfo> authProcess,
        SMAuthInfo dcAuthInfo,
        DCConfiguration dcConfiguration
    ) throws DBException {
        try {
            // The lock keeps concurrent callers from creating two clients; the field is volatile
            // for readers outside the lock.
            synchronized (this) {
                // Create new client
                if (webSocketClient == null) {
                    this.webSocketClient = new BaseWebSocketClient();
                }
            }

            URI dcUri = URI.create(dcConfiguration.getDomainControllerURL());
            URI authUri = dcUri.resolve(dcUri.getPath() + "/ws/auth");
            authUri = WSUtils.convertUriToWS(authUri);

            // The header carries the auth attempt id, tying this socket to the current login;
            // DCWebsocketAuth is handed the process it belongs to.
            authSocket = webSocketClient.connect(
                authUri,
                Map.of(DCClientUtils.WS_AUTH_SESSION_ID_HEADER, dcAuthInfo.getAuthAttemptId()),
                new DCWebsocketAuth(authProcess)
            );
        } catch (Exception e) {
            throw new DBException("Failed to connect auth websocket: " + e.getMessage(), e);
        }
    }

    /**
     * Uses the message of a nested SSLException when it is non-empty, so a TLS failure is reported
     * with its own text rather than the wrapper's.
     */
    public void handleAuthError(DBException e) {
        SSLException sslException = (SSLException) CommonUtils.getCauseOfType(e, SSLException.class);
        String message = (sslException != null && !CommonUtils.isEmpty(sslException.getMessage())) ? sslException.getMessage() : e.getMessage();
        DBWorkbench.getPlatformUI().showMessageBox(TeamMessages.auth_error_title, message, true);
    }

    private static String normalizeServerURL(String serverURL) throws DBException {
        return normalizeServerURL(serverURL, true);
    }

    public static String normalizeServerURL(String serverURL, boolean useHttps) throws DBException {
        String dcURL = serverURL;
        if (!dcURL.startsWith("http://") && !dcURL.startsWith("https://")) {
            dcURL = (useHttps ? "https" : "http") + "://" + dcURL;
        }
        int divPos = dcURL.indexOf('#');
        if (divPos != -1) {
            dcURL = dcURL.substring(0, divPos);
        }
        try {
            URL url = new URL(dcURL);
            if (CommonUtils.isEmpty(url.getPath()) || "/".equals(url.getPath())) {
                while (dcURL.endsWith("/")) {
                    dcURL = dcURL.substring(0, dcURL.length() - 1);
                }
                dcURL = dcURL + DC_SERVICE_URI_PREFIX;
            }
        } catch (MalformedURLException e) {
            throw new DBException("Invalid domain controller URL");
        }
        return dcURL;
    }

    /**
     * Probes without showing an invalid-endpoint message and returns null on failure.
     */
    public String getValidServerURL(String serverURL) {
        return getValidServerURL(serverURL, false);
    }

    /**
     * Returns a normalized URL only after the server has answered. Any failure is logged and
     * yields null; a null input also ends in the catch. SSL-caused DBExceptions are shown, and
     * other errors are shown only when showInvalidServerMessage is set.
     */
    private String getValidServerURL(String serverURL, boolean showInvalidServerMessage) {
        try {
            String normalizedServerURL = normalizeServerURL(serverURL);

            try {
                tryServerAccessible(normalizedServerURL);
            } catch (DBException e) {
                // HTTP fallback applies only to input that had no scheme, was defaulted to https,
                // and failed with an I/O cause; anything else is rethrown unchanged.
                if (serverURL.contains("://") || !normalizedServerURL.startsWith("https://") || !CommonUtils.hasCause(e, IOException.class)) {
                    throw e;
                }

                // If URL contains no explicit protocol, fallback to HTTP in case of HTTPS-related connectivity issues
                normalizedServerURL = normalizeServerURL(serverURL, false);
                try {
                    tryServerAccessible(normalizedServerURL);
                } catch (DBException fallbackError) {
                    // If both attempts fail and the HTTPS failure was SSL-related, the HTTPS error
                    // stays primary; otherwise the HTTP error is reported.
                    if (CommonUtils.hasCause(e, SSLException.class)) {
                        // Preserve the HTTPS exception and attach the HTTP error as suppressed.
                        e.addSuppressed(fallbackError);
                        throw e;
                    }
                    throw fallbackError;
                }
            }

            return normalizedServerURL;
        } catch (Exception e) {
            log.debug("Error validating server endpoint '" + serverURL + "': " + e.getMessage());
            if (e instanceof DBException dbException && CommonUtils.hasCause(e, SSLException.class)) {
                handleAuthError(dbException);
            } else if (showInvalidServerMessage) {
                TeamAuthUI.showInformationMessage(SWT.ICON_ERROR, NLS.bind(TeamMessages.auth_invalid_server_endpoint_message, serverURL));
            }
            return null;
        }
    }

    /**
     * Returns the cached description when the same normalized URL was probed before. Otherwise it
     * asks the server and updates both cache fields only on success, since an exception from
     * getServerAPI skips the assignments.
     */
    private SMServerAPI tryServerAccessible(String normalizedServerURL) throws DBException {
        if (serverInfo != null && Objects.equals(serverEndpoint, normalizedServerURL)) {
            // Already checked
            return serverInfo;
        }
        DCClientConfiguration clientConfig = DCClientConfiguration.builder()
            .setApiUrl(normalizedServerURL)
            .build();
        DCRemoteSecurityController svc = new DCRemoteSecurityController(clientConfig);
        serverInfo = svc.getServerAPI();
        serverEndpoint = normalizedServerURL;
        return serverInfo;
    }

    /**
     * A missing or unreadable file leaves the configuration unchanged. A URL that fails validation
     * is kept as the failed URL so the prompt can show it. The comma-separated servers list is
     * appended to the alternates as written, without validation.
     */
    private void loadDomainControllerProperties(DBPWorkspace workspace) {
        Path configFile = workspace.getMetadataFolder().resolve(DC_CONFIG_FILE);
        if (!Files.exists(configFile)) {
            return;
        }
        Properties props = new Properties();
        try (Reader in = Files.newBufferedReader(configFile)) {
            props.load(in);
        } catch (IOException e) {
            log.debug(e);
            return;
        }
        String originalServerURL = props.getProperty(PROP_DOMAIN_CONTROLLER);
        String validServerURL = getValidServerURL(originalServerURL);
        dcConfiguration.setDomainControllerURL(validServerURL);
        if (validServerURL == null) {
            dcConfiguration.setFailedServerURL(originalServerURL);
        }
        String serversStr = props.getProperty(PROP_SERVERS);
        if (!CommonUtils.isEmpty(serversStr)) {
            dcConfiguration.getOtherServers().addAll(
                Arrays.stream(serversStr.split(",")).toList());
        }
    }

    /**
     * Overwrites the file with the current URL and, when there are any, the alternates joined by
     * commas; write errors are only logged.
     */
    private void saveDomainControllerProperties(DBPWorkspace workspace) {
        Path configFile = workspace.getMetadataFolder().resolve(DC_CONFIG_FILE);
        Properties props = new Properties();
        props.put(PROP_DOMAIN_CONTROLLER, dcConfiguration.getDomainControllerURL());
        List<String> otherServers = dcConfiguration.getOtherServers();
        if (!CommonUtils.isEmpty(otherServers)) {
            props.put(PROP_SERVERS, String.join(",", otherServers));
        }
        try (Writer out = Files.newBufferedWriter(configFile)) {
            props.store(out, "Domain controller configuration");
        } catch (IOException e) {
            log.debug(e);
        }
    }

    /**
     * Serialized by Gson by field name; properties holds only credential values whose descriptors
     * have no encryption.
     */
    public static class SavedPromptConfiguration {
        String selectedProviderId;
        String selectedProfileId;
        String selectedConfigurationId;
        Map<String, Object> properties;
    }

    /**
     * Encrypted parameters are left out of the file. With no selected profile, only the three
     * selections are written.
     */
    private void savePromptConfiguration(SMAuthPromptConfiguration configuration, DBPWorkspace workspace) {
        Map<String, Object> nonSecureCredentials = new LinkedHashMap<>();
        SMAuthCredentialsProfile selectedProfile = configuration.getSelectedProfile();
        if (selectedProfile != null) {
            for (AuthPropertyDescriptor prop : selectedProfile.getCredentialParameters()) {
                if (prop.getEncryption() == AuthPropertyEncryption.none) {
                    nonSecureCredentials.put(prop.getId(), configuration.getAuthCredentials().get(prop.getId()));
                }
            }
        }
        Path configFile = workspace.getMetadataFolder().resolve(CRED_CONFIG_FILE);
        try (Writer out = Files.newBufferedWriter(configFile)) {
            Gson gson = new Gson();
            SavedPromptConfiguration cfg = new SavedPromptConfiguration();
            cfg.selectedProviderId = configuration.getSelectedProviderId();
            cfg.selectedProfileId = configuration.getSelectedProfileId();
            cfg.selectedConfigurationId = configuration.getSelectedConfigurationId();
            cfg.properties = nonSecureCredentials;
            out.write(gson.toJson(cfg));
        } catch (Exception e) {
            log.debug("Error reading saved credentials", e);
        }
    }

    /**
     * Restores the selections and, when present, the saved values. Any read or parse error is
     * logged and the prompt starts without them.
     */
    private void loadLastSavedConfiguration(SMAuthPromptConfiguration configuration, DBPWorkspace workspace) {
        Path configFile = workspace.getMetadataFolder().resolve(CRED_CONFIG_FILE);
        if (!Files.exists(configFile)) {
            return;
        }
        try (Reader in = Files.newBufferedReader(configFile)) {
            Gson gson = new Gson();
            SavedPromptConfiguration cfg = gson.fromJson(in, SavedPromptConfiguration.class);

            configuration.setSelectedProviderId(cfg.selectedProviderId);
            configuration.setSelectedProfileId(cfg.selectedProfileId);
            configuration.setSelectedConfigurationId(cfg.selectedConfigurationId);
            if (cfg.properties != null) {
                configuration.setAuthCredentials(cfg.properties);
            }

        } catch (Exception e) {
            log.debug("Error reading saved credentials", e);
        }
    }

    /**
     * Appended by normalizeServerURL to URLs that have no path.
     */
    public static final String DC_SERVICE_URI_PREFIX = "/dc";

    private static final int[] DEFAULT_DC_PORTS = new int[] {
        0,
        8970
    };

    private static final String[] DEFAULT_DC_PROTOCOLS = new String[]{
        "https",
        "http"
    };

    /**
     * Keys used in the domain controller properties file.
     */
    private static final String PROP_DOMAIN_CONTROLLER = "domain_controller";
    private static final String PROP_SERVERS = "servers";
}
