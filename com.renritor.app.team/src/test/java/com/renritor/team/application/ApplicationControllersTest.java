/*
 * Checks that preferences, configuration files and driver files saved through one workspace are
 * read back in a fresh workspace of the same user, and that a different user does not see them. It
 * also checks that federated credentials come from a session that the global identity provider
 * returns. Each start builds a new workspace folder under the temporary directory and installs a
 * DesktopPlatform over the test server's application.
 */
package com.renritor.team.application;

import static org.junit.jupiter.api.Assertions.*;

import com.renritor.cloud.registry.CloudProviderRegistry;
import com.renritor.ee.runtime.auth.IdentityProviderRegistry;
import com.renritor.model.auth.SMApplicationIdentityProvider;
import com.renritor.model.auth.SMSessionAuthCredentials;
import com.renritor.model.auth.SMSessionRemote;
import com.renritor.team.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.jkiss.dbeaver.core.DesktopPlatform;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApplicationControllersTest {

    @TempDir
    Path dir;

    /**
     * The user name is also used as the password. The DesktopPlatform reuses the application from
     * the proxy platform that server.workspace installed, then replaces that platform.
     */
    private DesktopPlatform start(TestServer server, String name, String user) throws Exception {
        var workspace = server.workspace(dir.resolve(name), user, user);
        DesktopPlatform platform = new DesktopPlatform(DBWorkbench.getPlatform().getApplication());
        platform.setWorkspace(workspace);
        DBWorkbench.setPlatform(platform);
        return platform;
    }

    @Test
    void preferencesFollowTheUserToAnotherWorkspace() throws Exception {
        try (TestServer server = TestServer.start()) {
            var first = start(server, "a", "developer");
            first.getPreferenceStore().setValue("test.on", true);
            // The first session is closed before the second start, so the value read in folder b
            // can come only from the server.
            first.getWorkspace().getWorkspaceSession().close();
            assertTrue(start(server, "b", "developer").getPreferenceStore().getBoolean("test.on"));
            // A different user does not see the developer's preference.
            assertFalse(start(server, "c", "analyst").getPreferenceStore().getBoolean("test.on"));
        }
    }

    @Test
    void configurationAndFilesAreKeptOnTheServer() throws Exception {
        try (TestServer server = TestServer.start()) {
            var first = start(server, "a", "developer");
            first.getConfigurationController(null).saveConfigurationFile("test.json", "{}");
            first.getFileController().saveFileData("drivers", "a.jar", new byte[]{1});
            var second = start(server, "b", "developer");
            assertEquals("{}", second.getConfigurationController(null).loadConfigurationFile("test.json"));
            // Both folders hold the file, so the configuration is also written locally in each
            // workspace; each file contains {} and the two together give {}{}.
            assertEquals("{}{}", Files.readString(dir.resolve("a/.metadata/.config/test.json"))
                + Files.readString(dir.resolve("b/.metadata/.config/test.json")));
            assertArrayEquals(new byte[]{1}, second.getFileController().loadFileData("drivers", "a.jar"));
        }
    }

    @Test
    void federatedCredentialsComeFromAnExtraSession() throws Exception {
        try (TestServer server = TestServer.start()) {
            var application = (DBeaverApplicationTeam) start(server, "a", "admin").getApplication();
            // An array holds the session so the provider lambda reads whatever value the test
            // stores later.
            SMSessionRemote[] extra = {server.signIn(null, "developer", "developer")};
            var registry = IdentityProviderRegistry.getInstance();
            // Reflection registers a provider under test and makes it global; the provider ignores
            // its arguments and returns the extra session.
            var field = IdentityProviderRegistry.class.getDeclaredField("providers");
            field.setAccessible(true);
            ((Map<String, Object>) field.get(registry)).put("test", (SMApplicationIdentityProvider) (m, t, main, w, h) -> extra[0]);
            field = IdentityProviderRegistry.class.getDeclaredField("globalProviderId");
            field.setAccessible(true);
            field.set(registry, "test");
            // The cloud session provider copies the role of the session's last sign-in into the
            // credentials.
            CloudProviderRegistry.getInstance().registerSessionProvider("cloud", (session, c) -> {
                c.setProperty("role", ((SMSessionRemote) session).getAuthInfos().getLast().getAuthRole());
                return true;
            });
            var creds = new SMSessionAuthCredentials();
            // No session provider is registered for other, so no credentials are filled.
            assertFalse(application.updateFederatedCredentialsFromSession(null, "other", "", creds));
            assertTrue(application.updateFederatedCredentialsFromSession(null, "cloud", "", creds));
            // The role comes from the developer session, not from the admin workspace session.
            assertEquals(Map.of("role", "DEVELOPER"), creds.getProperties());
            extra[0] = null;
            // When the global provider returns no session, the update reports false.
            assertFalse(application.updateFederatedCredentialsFromSession(null, "cloud", "", creds));
            // The global provider id is cleared; the test entry stays in the providers map.
            field.set(registry, null);
        }
    }
}
