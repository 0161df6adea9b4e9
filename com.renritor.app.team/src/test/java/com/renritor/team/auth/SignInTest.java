package com.renritor.team.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renritor.ee.runtime.auth.URLCallback;
import com.renritor.remote.client.AbstractRemoteClient;
import com.renritor.remote.client.dc.DCRemoteSecurityController;
import com.renritor.team.TestServer;
import com.renritor.team.application.internal.TeamAppMessages;
import com.renritor.team.ui.SessionInformationHandler;
import com.renritor.team.ui.TeamAuthUI;

import java.io.Reader;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.auth.SMAuthInfo;
import org.jkiss.dbeaver.model.security.SMController;
import org.jkiss.dbeaver.model.security.exception.SMRefreshTokenExpiredException;
import org.jkiss.dbeaver.runtime.DBInterruptedException;
import org.jkiss.dbeaver.ui.ShellUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import teamserver.Session;

class SignInTest {

    @TempDir
    Path dir;

    private final List<String> messages = new ArrayList<>();
    private final List<String> links = new ArrayList<>();

    /** Job 1: the property's address without protocol fails over https and is used over http; refusals and a wrong password ask again. */
    @Test
    void signsInWithUserNameAndPassword() throws Exception {
        try (TestServer server = TestServer.start()) {
            answer(login("viewer", "viewer"), this::message, login("norole", "norole"), this::message,
                login("admin", "wrong"), this::message, login("admin", "admin"));
            DCSessionGlobal session = signIn(server, "127.0.0.1:" + server.server.port());
            assertEquals(List.of("Viewer role is not supported in desktop application", "No license role assigned to user norole",
                "Invalid user name or password"), messages);
            assertEquals(server.url, session.getRemoteServiceURL());
            assertEquals("127.0.0.1:" + server.server.port(), TeamAuthUI.stripServerURL(session.getServerApi().getServerId()));
            String saved = Files.readString(dir.resolve(".metadata/" + DCIdentityProvider.CRED_CONFIG_FILE));
            assertTrue(saved.contains("\"user\":\"admin\"") && !saved.contains("password"), saved);
        }
    }

    /** Job 2: a server added in "Edit ..." is probed, then chosen in the combo, and saved with the other one. */
    @Test
    void choosesTheServer() throws Exception {
        try (TestServer first = TestServer.start(); TestServer second = TestServer.start()) {
            answer(prompt -> find(prompt, Button.class, "Edit ...").notifyListeners(SWT.Selection, null),
                list -> {
                    find(list, ToolBar.class, null).getItem(0).notifyListeners(SWT.Selection, null);
                    ok(list);
                },
                name -> {
                    find(name, Text.class, null).setText(second.url);
                    ok(name);
                },
                prompt -> {
                    find(prompt, Combo.class, null).select(1);
                    find(prompt, Combo.class, null).notifyListeners(SWT.Selection, null);
                },
                login("admin", "admin"));
            assertEquals(second.url, signIn(first, first.url).getRemoteServiceURL());
            Properties saved = new Properties();
            try (Reader in = Files.newBufferedReader(dir.resolve(".metadata/" + DCIdentityProvider.DC_CONFIG_FILE))) {
                saved.load(in);
            }
            assertEquals(second.url, saved.getProperty("domain_controller"));
            assertEquals(first.url, saved.getProperty("servers"));
        }
    }

    /** Job 3: the browser command gets the URL; an older server is polled, a newer one answers on the auth socket; Cancel ends it. */
    @Test
    void signsInInTheBrowser() throws Exception {
        Path part = dir.resolve("part");
        Path script = Files.writeString(dir.resolve("browser.sh"), "echo \"$1\" > " + part + " && mv " + part + " " + dir.resolve("url"));
        System.setProperty(ShellUtils.PROP_BROWSER_COMMAND, "sh " + script);
        try (TestServer server = TestServer.start()) {
            String address = "http://127.0.0.1:" + server.server.port();
            server.server.state().data.addProperty("serverVersion", "25.0.1");
            answer(this::federated, this::browse);
            assertEquals("developer", signIn(server, address).getUserName());
            SMAuthInfo admin = server.authenticate("admin", "admin");
            server.server.rpc("sm.getAuthStatus", c -> admin);
            server.server.state().data.addProperty("serverVersion", "25.2.0");
            answer(this::federated, this::browse);
            DCSessionGlobal session = signIn(server, address);
            assertEquals("developer", session.getUserName());
            session.close();
            assertEquals(List.of(server.url + "/signout"), links);
            assertTrue(server.server.sessions().all().stream().noneMatch(s -> s.id.equals(session.getSessionId())));
            answer(this::federated, progress -> find(progress, Button.class, "Cancel").notifyListeners(SWT.Selection, null), this::message,
                prompt -> find(prompt, Button.class, "Cancel").notifyListeners(SWT.Selection, null));
            assertThrows(DBInterruptedException.class, () -> signIn(server, address));
            assertEquals(List.of("Authentication has been canceled"), messages);
        } finally {
            System.clearProperty(ShellUtils.PROP_BROWSER_COMMAND);
        }
    }

    /** Job 4: the Team menu's handler shows user, role, meta parameters, server, session and providers, without a licence company. */
    @Test
    void showsSessionInformation() throws Exception {
        try (TestServer server = TestServer.start()) {
            String sessionId = server.workspace(dir, "admin", "admin").getWorkspaceSession().getSessionId();
            List<String> shown = new ArrayList<>();
            answer(dialog -> {
                controls(dialog).forEach(c -> shown.add(c instanceof Text t ? t.getText() : c instanceof Label l ? l.getText() : ""));
                ok(dialog);
            });
            new SessionInformationHandler().execute(null);
            assertTrue(shown.containsAll(List.of("admin", "ADMINISTRATOR", "admin@example.com", server.url, "25.2.0; API 25.2.0", sessionId, "local")));
            assertFalse(shown.stream().anyMatch(s -> s.startsWith(TeamAppMessages.dialog_session_information_general_company_label)), shown.toString());
        }
    }

    /** Job 18: an expired access token is refreshed; a rejected refresh token shows the session-expired message once, then restarts. */
    @Test
    void refreshesTokensUntilTheSessionExpires() throws Exception {
        Field handlers = AbstractRemoteClient.class.getDeclaredField("exceptionHandlers");
        handlers.setAccessible(true);
        ((List<?>) handlers.get(null)).clear();
        try (TestServer server = TestServer.start()) {
            var sm = (DCRemoteSecurityController) DBUtils.getAdapter(SMController.class, server.workspace(dir, "admin", "admin").getWorkspaceSession());
            Session tokens = server.server.sessions().all().getFirst();
            String expired = tokens.accessToken;
            tokens.accessExpiresAt = 0;
            sm.getCurrentUserConfiguration();
            assertNotEquals(expired, tokens.accessToken);
            tokens.accessExpiresAt = 0;
            tokens.refreshExpiresAt = 0;
            assertThrows(SMRefreshTokenExpiredException.class, sm::getCurrentUserConfiguration);
            assertThrows(SMRefreshTokenExpiredException.class, sm::getCurrentUserConfiguration);
            Display display = Display.getDefault();
            for (int i = 0; i < 2; i++) {
                display.asyncExec(() -> Arrays.stream(display.getShells()).filter(Shell::isVisible).forEach(this::message));
            }
            SWTException restart = assertThrows(SWTException.class, () -> {
                while (display.readAndDispatch()) { }
            });
            assertTrue(restart.getCause() instanceof IllegalStateException, restart.toString());
            while (display.readAndDispatch()) { }
            assertEquals(List.of(TeamAppMessages.dialog_session_expired_message), messages);
        }
    }

    // Signs in through the identity provider, the server address given as the program's property.
    private DCSessionGlobal signIn(TestServer server, String address) throws Exception {
        var workspace = server.workspace(dir, "admin", "admin");
        Files.createDirectories(workspace.getMetadataFolder());
        System.setProperty("DBEAVER_DOMAIN_CONTROLLER", address);
        try {
            return (DCSessionGlobal) new DCIdentityProvider().acquireApplicationSession(null, null, null, workspace,
                callbacks -> links.add(((URLCallback) callbacks[0]).getURL()));
        } finally {
            System.clearProperty("DBEAVER_DOMAIN_CONTROLLER");
        }
    }

    private static Action login(String user, String password) {
        return prompt -> {
            List<Text> texts = controls(prompt).stream().filter(Text.class::isInstance).map(Text.class::cast).toList();
            texts.get(0).setText(user);
            texts.get(1).setText(password);
            ok(prompt);
        };
    }

    private void federated(Shell prompt) {
        CTabFolder tabs = find(prompt, CTabFolder.class, null);
        tabs.setSelection(tabs.getItemCount() - 1);
        find(prompt, Button.class, "    Company SSO").notifyListeners(SWT.Selection, null);
    }

    // Opens the URL the browser command was given, as a browser would.
    private void browse(Shell progress) throws Exception {
        Path url = dir.resolve("url");
        for (int i = 0; i < 100 && !Files.exists(url); i++) {
            Thread.sleep(50);
        }
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(Files.readString(url).trim())).build(), HttpResponse.BodyHandlers.discarding());
        Files.delete(url);
    }

    private void message(Shell dialog) {
        controls(dialog).stream().filter(c -> c instanceof Label l && !l.getText().isEmpty()).forEach(l -> messages.add(((Label) l).getText()));
        ok(dialog);
    }

    private interface Action {
        void on(Shell shell) throws Exception;
    }

    // Acts on the dialogs in turn, one action each; the next is queued first, since an action may open a nested dialog.
    private static void answer(Action... actions) {
        Display display = Display.getDefault();
        display.asyncExec(() -> {
            Shell shell = Arrays.stream(display.getShells()).filter(Shell::isVisible).reduce((a, b) -> b).orElseThrow();
            if (actions.length > 1) {
                answer(Arrays.copyOfRange(actions, 1, actions.length));
            }
            try {
                actions[0].on(shell);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static void ok(Shell dialog) {
        dialog.getDefaultButton().notifyListeners(SWT.Selection, null);
    }

    private static <T extends Control> T find(Shell shell, Class<T> type, String text) {
        return controls(shell).stream().filter(type::isInstance).map(type::cast)
            .filter(c -> text == null || c instanceof Button b && b.getText().equals(text)).findFirst().orElseThrow();
    }

    private static List<Control> controls(Control control) {
        List<Control> all = new ArrayList<>(List.of(control));
        if (control instanceof Composite composite) {
            Arrays.stream(composite.getChildren()).forEach(child -> all.addAll(controls(child)));
        }
        return all;
    }
}
