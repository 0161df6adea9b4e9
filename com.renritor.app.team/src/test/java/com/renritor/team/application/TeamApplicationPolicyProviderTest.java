package com.renritor.team.application;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renritor.team.TestServer;

import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TeamApplicationPolicyProviderTest {

    @TempDir
    Path dir;

    /** Job 16: on a current server the permissions decide, admins are never restricted, saving credentials follows the server parameters. */
    @Test
    void policiesFollowPermissionsAndServerParameters() throws Exception {
        try (TestServer server = TestServer.start()) {
            // Changes to this seed data take effect for the sign-ins that answers() makes
            // afterwards.
            JsonObject data = server.server.state().data;
            // Adds the export permission to the second user entry of the seed.
            data.getAsJsonArray("users").get(1).getAsJsonObject().getAsJsonArray("permissions").add("permission.data-editor.export");
            data.getAsJsonObject("serverParameters").addProperty("publicCredentialsSaveEnabled", false);
            // Order: export, import, SQL execution, credential saving. developer may export but
            // not import or execute SQL, and may not save credentials.
            assertEquals("[false, true, true, true]", answers(server, "developer"));
            assertEquals("[false, false, false, false]", answers(server, "admin"));
        }
    }

    /** Before 25.1.5 the data policies follow the product configuration (unset: allowed), SQL execution the permission from 25.1.4. */
    @Test
    void olderServersUseTheProductConfiguration() throws Exception {
        try (TestServer server = TestServer.start()) {
            JsonObject data = server.server.state().data;
            data.addProperty("serverVersion", "25.1.4");
            data.add("productConfiguration", JsonParser.parseString("{'plugin.data-viewer.export.disabled': true}"));
            data.getAsJsonObject("serverParameters").remove("publicCredentialsSaveEnabled");
            // Export follows the product configuration flag, import is unset and so allowed, and
            // SQL execution still follows the permission.
            assertEquals("[true, false, true, false]", answers(server, "developer"));
            data.addProperty("serverVersion", "25.1.3");
            assertEquals("[true, false, false, false]", answers(server, "developer"));
        }
    }

    // Export, import and SQL execution disabled, saving credentials restricted: in a new workspace of the user.
    private String answers(TestServer server, String user) throws Exception {
        // Every call reuses the same dir, signs in again and replaces the global platform that the
        // provider reads.
        server.workspace(dir, user, user);
        TeamApplicationPolicyProvider policies = new TeamApplicationPolicyProvider();
        // List.toString gives the "[a, b, c, d]" form the assertions compare against.
        return Stream.of("policy.data.export.disabled", "policy.data.import.disabled", "policy.sql.execution.disabled",
            "connection.credentials.save.restricted").map(policies::getPolicyProperty).toList().toString();
    }
}
