/*
 * Drives sign-in, server choice, browser sign-in, session information and token refresh against a
 * TestServer, answering each SWT dialog from a task queued on the default Display before the
 * blocking call that opens it. answer queues one Consumer per expected dialog and hands each the
 * topmost visible shell; login, press, show and federated build those consumers from all, which
 * walks the widget tree, and ok, which fires the default button. The shown list gathers dialog
 * labels, URLs passed to the callback and field texts, and each test compares it with what it
 * expects. signIn points the DBEAVER_DOMAIN_CONTROLLER property at an address and runs
 * DCIdentityProvider in a workspace under the temporary directory.
 */
package com.renritor.team.auth;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.renritor.ee.runtime.auth.URLCallback;
import com.renritor.model.auth.SMAuthPromptConfiguration;
import com.renritor.remote.client.AbstractRemoteClient;
import com.renritor.remote.client.dc.DCRemoteSecurityController;
import com.renritor.team.TestServer;
import com.renritor.team.application.internal.TeamAppMessages;
import com.renritor.team.ui.AuthProviderPromptDialog;
import com.renritor.team.ui.SessionInformationHandler;

import java.nio.file.*;
import java.util.*;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.*;
import org.jkiss.dbeaver.model.security.exception.SMRefreshTokenExpiredException;
import org.jkiss.dbeaver.runtime.DBInterruptedException;
import org.jkiss.dbeaver.ui.ShellUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import teamserver.Session;

class SignInTest {

    @TempDir
    Path dir;

    /**
     * Collects texts in the order they appear: labels read by show, URLs handed to the callback in
     * signIn, and field values in showsSessionInformation; JUnit makes a new instance per test, so
     * each test starts empty.
     */
    private final List<String> shown = new ArrayList<>();

    /** Job 1: http after https; refusals and a wrong password ask again. */
    @Test
    void signsInWithUserNameAndPassword() throws Exception {
        try (TestServer server = TestServer.start()) {
            // Seven answers in order: viewer is refused and its message closed, then norole, then
            // admin with password x, each refusal leading to a new prompt, until admin with
            // password admin gets in.
            answer(login("viewer"), this::show, login("norole"), this::show, login("admin", "x"), this::show, login("admin"));
            // The address is a bare host and port with no scheme, yet the session must end on the
            // server's full URL.
            assertEquals(server.url, signIn(server, "127.0.0.1:" + server.server.port()).getRemoteServiceURL());
            assertEquals(List.of("Viewer role is not supported in desktop application", "No license role assigned to user norole",
                "Invalid user name or password"), shown);
            // Only the user name is kept under properties in the last prompt file; no password
            // follows it.
            assertTrue(Files.readString(dir.resolve(".metadata/.last-prompt-credentials.json")).endsWith("\"properties\":{\"user\":\"admin\"}}"));
        }
    }

    /** Job 1: a profile chosen on one provider's tab is not sent for another provider. */
    @Test
    void sendsTheProfileOfTheSelectedTab() throws Exception {
        // Copies the local provider's first credential profile as token and then clones the whole
        // provider as ldap, so both tabs offer default and token.
        try (TestServer server = TestServer.start()) {
            JsonArray providers = server.server.state().data.getAsJsonArray("authProviders");
            JsonObject local = providers.get(0).getAsJsonObject();
            JsonObject token = local.getAsJsonArray("credentialProfiles").get(0).getAsJsonObject().deepCopy();
            token.addProperty("id", "token");
            local.getAsJsonArray("credentialProfiles").add(token);
            JsonObject ldap = local.deepCopy();
            ldap.addProperty("id", "ldap");
            providers.add(ldap);
            DCRemoteSecurityController dc = server.anonymousController();
            // The dialog is built over an anonymous controller and opened directly, so nothing
            // signs in; only the selected provider and profile are read back afterwards.
            AuthProviderPromptDialog dialog = new AuthProviderPromptDialog(null,
                new SMAuthPromptConfiguration(dc.getServerAPI(), dc.getAvailableAuthProviders(), null, new HashMap<>()), new DCConfiguration());
            // Picks profile index 1, token, on the first tab and then moves to the second tab,
            // ldap, before OK; the expected default shows that the second tab's own choice is
            // sent.
            answer(s -> {
                Combo profiles = all(s, Combo.class).getFirst();
                profiles.select(1);
                profiles.notifyListeners(SWT.Selection, null);
                all(s, CTabFolder.class).getFirst().setSelection(1);
                ok(s);
            });
            dialog.open();
            assertEquals("ldap", dialog.getPromptConfiguration().getSelectedProviderId());
            assertEquals("default", dialog.getPromptConfiguration().getSelectedProfileId());
        }
    }

    /** Job 2: the combo switches server, saved with the other one. */
    @Test
    void choosesTheServer() throws Exception {
        try (TestServer first = TestServer.start(); TestServer second = TestServer.start()) {
            // The config names first as domain controller and second as the other server; signIn
            // still starts from first.url.
            Path config = Files.createDirectories(dir.resolve(".metadata")).resolve(DCIdentityProvider.DC_CONFIG_FILE);
            Files.writeString(config, "domain_controller=" + first.url + "\nservers=" + second.url);
            answer(s -> {
                // select alone fires no event in SWT, so Selection is sent by hand to make the
                // prompt switch to the second server before the admin login.
                all(s, Combo.class).get(0).select(1);
                all(s, Combo.class).get(0).notifyListeners(SWT.Selection, null);
            }, login("admin"));
            assertEquals(second.url, signIn(first, first.url).getRemoteServiceURL());
            // Backslashes are dropped before comparing so escaping in the stored URLs does not
            // matter; after the switch the two servers have traded places.
            assertTrue(Files.readString(config).replace("\\", "").endsWith("domain_controller=" + second.url + "\nservers=" + first.url + "\n"));
        }
    }

    /** Job 3: the result on the socket (polling gets the admin); Cancel. */
    @Test
    void signsInInTheBrowser() throws Exception {
        // The browser command is a bash script: it cuts host and port out of the URL, opens a TCP
        // socket through /dev/tcp, sends a GET for the path and prints the reply, so the sign-in
        // link is requested without a browser.
        Path browser = Files.writeString(dir.resolve("b.sh"),
            "u=${1#*//}; h=${u%%/*}; exec 3<>/dev/tcp/${h%:*}/${h#*:}; printf 'GET /%s HTTP/1.0\\r\\n\\r\\n' ${u#*/} >&3; cat <&3");
        System.setProperty(ShellUtils.PROP_BROWSER_COMMAND, "bash " + browser);
        try (TestServer server = TestServer.start()) {
            // The auth status RPC is replaced to return admin's successful authentication; complex
            // map key serialization writes map keys that are not strings as JSON, so the reply can
            // be read back as a status.
            var admin = new GsonBuilder().enableComplexMapKeySerialization().create().toJsonTree(server.authenticate("admin", "admin"));
            server.server.rpc("sm.getAuthStatus", c -> admin);
            answer(this::federated);
            DCSessionGlobal session = signIn(server, server.url);
            assertEquals("developer", session.getUserName());
            session.close();
            // Closing the session passes the signout URL to the callback and the server no longer
            // lists the session id.
            assertEquals(List.of(server.url + "/signout"), shown);
            assertTrue(server.server.sessions().all().stream().noneMatch(s -> s.id.equals(session.getSessionId())));
            // Second round: the command true requests nothing; the waiting dialog is cancelled,
            // the message that follows is read and closed, and Cancel on the prompt makes signIn
            // throw DBInterruptedException.
            System.setProperty(ShellUtils.PROP_BROWSER_COMMAND, "true");
            answer(this::federated, press("Cancel"), this::show, press("Cancel"));
            assertThrows(DBInterruptedException.class, () -> signIn(server, server.url));
            assertEquals("Authentication has been canceled", shown.getLast());
        }
    }

    /** Job 4: no licence company row. */
    @Test
    void showsSessionInformation() throws Exception {
        try (TestServer server = TestServer.start()) {
            server.workspace(dir, "admin", "admin");
            answer(s -> {
                // Records the text of every Text and Label, and an empty string for any other
                // control, before closing with OK.
                all(s, Control.class).forEach(c -> shown.add(c instanceof Text t ? t.getText() : c instanceof Label l ? l.getText() : ""));
                ok(s);
            });
            new SessionInformationHandler().execute(null);
            assertTrue(shown.containsAll(List.of("ADMINISTRATOR", "admin@example.com", server.url, "25.2.0; API 25.2.0", "local")));
            assertTrue(shown.stream().noneMatch(s -> s.startsWith(TeamAppMessages.dialog_session_information_general_company_label)));
        }
    }

    /** Job 18: refresh; then the expiry message once, and a restart. */
    @Test
    void refreshesTokensUntilTheSessionExpires() throws Exception {
        // The exceptionHandlers list is static, read with a null target, so clearing it affects
        // every AbstractRemoteClient in the JVM, not only this test's.
        var handlers = AbstractRemoteClient.class.getDeclaredField("exceptionHandlers");
        handlers.setAccessible(true);
        ((List<?>) handlers.get(null)).clear();
        try (TestServer server = TestServer.start()) {
            var rm = server.workspace(dir, "admin", "admin").getResourceController();
            Session tokens = server.server.sessions().all().getFirst();
            String expired = tokens.accessToken;
            // Expiring only the access token on the server makes the next call refresh it, so a
            // new token must replace the expired one.
            tokens.accessExpiresAt = 0;
            rm.listAccessibleProjects();
            assertNotEquals(expired, tokens.accessToken);
            // With both expiries at 0 the refresh fails too; two calls in a row each throw
            // SMRefreshTokenExpiredException.
            tokens.accessExpiresAt = tokens.refreshExpiresAt = 0;
            assertThrows(SMRefreshTokenExpiredException.class, rm::listAccessibleProjects);
            assertThrows(SMRefreshTokenExpiredException.class, rm::listAccessibleProjects);
            Display display = Display.getDefault();
            // Each task records the labels of every visible shell and closes it.
            Runnable close = () -> Arrays.stream(display.getShells()).filter(Shell::isVisible).forEach(this::show);
            // Two tasks for two failed calls; the final check allows one expiry message only.
            display.asyncExec(close);
            display.asyncExec(close);
            Runnable dispatch = () -> {
                while (display.readAndDispatch()) { }
            };
            // Draining the event queue once must fail with a RuntimeException caused by
            // IllegalStateException; the second drain runs what is left.
            assertInstanceOf(IllegalStateException.class, assertThrows(RuntimeException.class, dispatch::run).getCause());
            dispatch.run();
            assertEquals(List.of(TeamAppMessages.dialog_session_expired_message), shown);
        }
    }

    private DCSessionGlobal signIn(TestServer server, String address) throws Exception {
        var workspace = server.workspace(dir, "admin", "admin");
        // The metadata folder must exist before the provider reads or writes its config and last
        // prompt files there.
        Files.createDirectories(workspace.getMetadataFolder());
        System.setProperty("DBEAVER_DOMAIN_CONTROLLER", address);
        return (DCSessionGlobal) new DCIdentityProvider().acquireApplicationSession(null, null, null, workspace,
            callbacks -> shown.add(((URLCallback) callbacks[0]).getURL()));
    }

    /**
     * Fills the first Text with the first argument and the second with the last, so login("admin")
     * uses admin as the password too, then presses OK.
     */
    private static Consumer<Shell> login(String... user) {
        return s -> {
            all(s, Text.class).get(0).setText(user[0]);
            all(s, Text.class).get(1).setText(user[user.length - 1]);
            ok(s);
        };
    }

    /**
     * Moves the prompt to its second tab and presses the button whose text, leading spaces
     * included, matches exactly.
     */
    private void federated(Shell prompt) {
        all(prompt, CTabFolder.class).get(0).setSelection(1);
        press("    Company SSO").accept(prompt);
    }

    /**
     * Keeps the non-empty label texts of a message dialog, then closes it with its default button.
     */
    private void show(Shell dialog) {
        all(dialog, Label.class).stream().map(Label::getText).filter(t -> !t.isEmpty()).forEach(shown::add);
        ok(dialog);
    }

    // The next action is queued first: an action may open a nested dialog.
    @SafeVarargs
    private static void answer(Consumer<Shell>... actions) {
        Display display = Display.getDefault();
        display.asyncExec(() -> {
            // getShells order makes the last visible shell the dialog taken as current;
            // orElseThrow fails the task if no shell is visible yet.
            Shell shell = Arrays.stream(display.getShells()).filter(Shell::isVisible).reduce((a, b) -> b).orElseThrow();
            if (actions.length > 1) {
                answer(Arrays.copyOfRange(actions, 1, actions.length));
            }
            actions[0].accept(shell);
        });
    }

    /**
     * Throws NoSuchElementException if no button has exactly this text.
     */
    private static Consumer<Shell> press(String button) {
        return s -> all(s, Button.class).stream().filter(b -> b.getText().equals(button)).findFirst().orElseThrow()
            .notifyListeners(SWT.Selection, null);
    }

    /**
     * The shell must have a default button, otherwise getDefaultButton returns null and the call
     * throws.
     */
    private static void ok(Shell dialog) {
        dialog.getDefaultButton().notifyListeners(SWT.Selection, null);
    }

    /**
     * Depth-first: the control itself first if it matches, then each Composite child in order;
     * only Composite children are walked.
     */
    private static <T> List<T> all(Control control, Class<T> type) {
        List<T> all = new ArrayList<>(type.isInstance(control) ? List.of(type.cast(control)) : List.of());
        if (control instanceof Composite composite) {
            Arrays.stream(composite.getChildren()).forEach(child -> all.addAll(all(child, type)));
        }
        return all;
    }
}
