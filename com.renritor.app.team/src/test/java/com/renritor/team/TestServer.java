package com.renritor.team;

import com.renritor.model.auth.SMServerAPI;
import com.renritor.remote.client.dc.DCClientConfiguration;
import com.renritor.remote.client.dc.DCRemoteSecurityController;
import com.renritor.team.auth.DCSessionGlobal;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.jkiss.dbeaver.model.app.DBPWorkspace;
import org.jkiss.dbeaver.model.auth.AuthPropertyEncryption;
import org.jkiss.dbeaver.model.auth.SMAuthInfo;
import org.jkiss.dbeaver.model.impl.app.LocalWorkspaceSession;
import org.jkiss.dbeaver.model.security.SMTokens;

import teamserver.TeamServer;

/**
 * The Team server stand-in on a free loopback port, seeded from a copy of the shipped seed, and sign-in to it.
 */
public final class TestServer implements AutoCloseable {

    public final TeamServer server;
    public final String url;

    private TestServer(TeamServer server) {
        this.server = server;
        this.url = "http://127.0.0.1:" + server.port() + "/dc";
    }

    public static TestServer start() throws Exception {
        Path seed = Files.createTempFile("seed", ".json");
        Files.copy(Path.of("../stubs/team-server/seed.json"), seed, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return new TestServer(TeamServer.start(0, seed));
    }

    public DCRemoteSecurityController anonymousController() {
        return new DCRemoteSecurityController(DCClientConfiguration.builder().setApiUrl(url).build());
    }

    public SMAuthInfo authenticate(String user, String password) throws Exception {
        return anonymousController().authenticate("test-app", null, Map.of(), LocalWorkspaceSession.DB_SESSION_TYPE, "local", null,
            Map.of("user", user, "password", AuthPropertyEncryption.hash.encrypt("", password)), false);
    }

    /** Signs in with the local provider and builds the session the program keeps as its workspace session. */
    public DCSessionGlobal signIn(DBPWorkspace workspace, String user, String password) throws Exception {
        SMAuthInfo authInfo = authenticate(user, password);
        SMServerAPI serverApi = anonymousController().getServerAPI();
        DCClientConfiguration config = DCClientConfiguration.builder().setApiUrl(url).setServerAPI(serverApi).build();
        return new DCSessionGlobal(workspace, config, authInfo, new SMTokens(authInfo.getSmAccessToken(), authInfo.getSmRefreshToken()),
            serverApi, callbacks -> { });
    }

    @Override
    public void close() {
        server.stop();
    }
}
