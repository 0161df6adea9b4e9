/*
 * Checks that events posted to the test server reach the handler classes that plugin.xml registers
 * for their event ids. connect() signs in as admin and builds an EventsClient from the session's
 * service URL and credentials. It adds one new handler instance for each event element under each
 * handler element, swaps the client into the workspace's private eventClient field, starts it and
 * waits for the event channel. configChange() registers a listener before posting the
 * config-changed event. The tests post further events or OAuth callbacks through send() and watch
 * futures or session state for the effect.
 */
package com.renritor.team.workspace.events;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renritor.model.db.oauth.DBOAuthUtils;
import com.renritor.remote.event.client.EventsClient;
import com.renritor.remote.workspace.DesktopWorkspaceRemote;
import com.renritor.team.TestServer;
import com.renritor.team.auth.DCSessionGlobal;
import com.renritor.team.workspace.TeamWorkspaceImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jkiss.dbeaver.model.WorkspaceConfigEventManager;
import org.jkiss.dbeaver.model.websocket.WSEventHandler;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Job 13: server events reach the handlers plugin.xml registers for their ids, through the workspace's events client.
 * The resource handlers need the Eclipse workspace (OSGi) and are not run here.
 */
class ServerEventsTest {

    /**
     * Its configFilePath, "a/b.json", is what the config-changed listener must receive.
     */
    private static final String CONFIG_EVENT = "{\"id\":\"cb_workspace_config_changed\",\"configFilePath\":\"a/b.json\"}";

    @TempDir
    Path dir;

    @Test
    void serverEventsReachTheirHandlers() throws Exception {
        try (TestServer server = TestServer.start()) {
            connect(server);
            // get fails with a TimeoutException if the event does not arrive within five seconds.
            assertEquals("a/b.json", configChange(server).get(5, SECONDS));
        }
    }

    @Test
    void expiredAccessTokenRefreshesTheSessionAndEventsResume() throws Exception {
        try (TestServer server = TestServer.start()) {
            var credentials = ((DCSessionGlobal) connect(server).getWorkspaceSession()).getRemoteCredentialsProvider();
            // The token is read before the expiry event so it can be compared after events resume.
            String token = credentials.getActiveUserCredentials().getSmAccessToken();
            send(server, "/admin/event", "{\"id\":\"cb_access_token_expired\"}");
            assertEquals("a/b.json", configChange(server).get(5, SECONDS));
            // The token now differs, so the session was refreshed before the config event came
            // through.
            assertNotEquals(token, credentials.getActiveUserCredentials().getSmAccessToken());
        }
    }

    @Test
    void oauthCodeCompletesOrFailsTheWaitOfItsState() throws Exception {
        try (TestServer server = TestServer.start()) {
            DCSessionGlobal session = (DCSessionGlobal) connect(server).getWorkspaceSession();
            CompletableFuture<String> granted = new CompletableFuture<>();
            CompletableFuture<String> denied = new CompletableFuture<>();
            // Futures are stored under the state attribute names for s1 and s2. The callback for
            // s0 has no stored future and must leave both futures as they are.
            session.setAttribute(DBOAuthUtils.getStateAttributeName("s1"), granted);
            session.setAttribute(DBOAuthUtils.getStateAttributeName("s2"), denied);
            send(server, "/oauth/callback?state=s1&code=c", null);
            send(server, "/oauth/callback?state=s0&code=c", null);
            send(server, "/oauth/callback?state=s2&error=refused", null);
            // A code completes the future of its state. An error fails that future with the error
            // text as the message of the cause.
            assertTrue(granted.get(5, SECONDS).startsWith("oauth-"));
            assertEquals("refused", assertThrows(ExecutionException.class, () -> denied.get(5, SECONDS)).getCause().getMessage());
            // The s1 attribute is gone after its code arrives.
            assertNull(session.getAttribute(DBOAuthUtils.getStateAttributeName("s1")));
        }
    }

    /** Signs in as admin; the workspace's events client gets the handlers of plugin.xml and is ready once the socket is. */
    private TeamWorkspaceImpl connect(TestServer server) throws Exception {
        TeamWorkspaceImpl workspace = server.workspace(dir, "admin", "admin");
        DCSessionGlobal session = (DCSessionGlobal) workspace.getWorkspaceSession();
        EventsClient client = new EventsClient(session.getRemoteServiceURL(), session.getRemoteCredentialsProvider());
        // plugin.xml is read relative to the test's working directory.
        NodeList handlers = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("plugin.xml"))
            .getElementsByTagName("handler");
        for (int i = 0; i < handlers.getLength(); i++) {
            Element handler = (Element) handlers.item(i);
            NodeList events = handler.getElementsByTagName("event");
            for (int j = 0; j < events.getLength(); j++) {
                // Each event id gets its own new instance, built with the class's no-argument
                // constructor, even when one handler element lists several ids.
                client.addHandler(((Element) events.item(j)).getAttribute("id"),
                    (WSEventHandler<?>) Class.forName(handler.getAttribute("class")).getConstructor().newInstance());
            }
        }
        // The field is set before start(), so the workspace uses this client.
        Field field = DesktopWorkspaceRemote.class.getDeclaredField("eventClient");
        field.setAccessible(true);
        field.set(workspace, client);
        client.start();
        // The test fails here if the channel is not ready within the given wait.
        assertTrue(workspace.waitForEventChannel(5000));
        return workspace;
    }

    private static CompletableFuture<String> configChange(TestServer server) throws Exception {
        CompletableFuture<String> path = new CompletableFuture<>();
        // Added before the event is sent, so a fast event cannot arrive ahead of the listener.
        WorkspaceConfigEventManager.addConfigChangedListener(path::complete);
        send(server, "/admin/event", CONFIG_EVENT);
        return path;
    }

    private static void send(TestServer server, String path, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(server.url + path));
        // With a null body the builder's default GET is sent, otherwise a POST with the body. send
        // blocks until the response arrives and its body is discarded.
        HttpClient.newHttpClient().send(body == null ? request.build() : request.POST(HttpRequest.BodyPublishers.ofString(body)).build(),
            HttpResponse.BodyHandlers.discarding());
    }
}
