/*
 * Test helper that starts the Team server on a port chosen at start, with a temporary copy of the
 * seed file so that tests never change the file in the repository. It signs in through an
 * anonymous security controller and builds the session the application keeps. It can also build a
 * TeamWorkspaceImpl over proxy Eclipse objects with that session already set, and install a
 * platform proxy that serves the Team application. close clears the platform and stops the server.
 */
package com.renritor.team;

import com.renritor.model.auth.SMServerAPI;
import com.renritor.remote.client.dc.DCClientConfiguration;
import com.renritor.remote.client.dc.DCRemoteSecurityController;
import com.renritor.team.application.DBeaverApplicationTeam;
import com.renritor.team.auth.DCSessionGlobal;
import com.renritor.team.workspace.TeamWorkspaceImpl;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.Function;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.IPath;
import org.jkiss.dbeaver.model.app.DBPPlatformDesktop;
import org.jkiss.dbeaver.model.app.DBPWorkspace;
import org.jkiss.dbeaver.model.auth.AuthPropertyEncryption;
import org.jkiss.dbeaver.model.auth.SMAuthInfo;
import org.jkiss.dbeaver.model.impl.app.LocalWorkspaceSession;
import org.jkiss.dbeaver.model.security.SMTokens;
import org.jkiss.dbeaver.runtime.DBWorkbench;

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
        // The seed path is relative to the working directory of the test run; the copy is written
        // to a new temporary file on each start.
        Files.copy(Path.of("../stubs/team-server/seed.json"), seed, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return new TestServer(TeamServer.start(0, seed));
    }

    public DCRemoteSecurityController anonymousController() {
        return new DCRemoteSecurityController(DCClientConfiguration.builder().setApiUrl(url).build());
    }

    public SMAuthInfo authenticate(String user, String password) throws Exception {
        // Signs in with the local provider; the password is sent hashed through
        // AuthPropertyEncryption.hash, not as plain text.
        return anonymousController().authenticate("test-app", null, Map.of(), LocalWorkspaceSession.DB_SESSION_TYPE, "local", null,
            Map.of("user", user, "password", AuthPropertyEncryption.hash.encrypt("", password)), false);
    }

    /** Signs in with the local provider and builds the session the program keeps as its workspace session. */
    public DCSessionGlobal signIn(DBPWorkspace workspace, String user, String password) throws Exception {
        SMAuthInfo authInfo = authenticate(user, password);
        // The same server API object is used for the client configuration and for the session.
        SMServerAPI serverApi = anonymousController().getServerAPI();
        DCClientConfiguration config = DCClientConfiguration.builder().setApiUrl(url).setServerAPI(serverApi).build();
        return new DCSessionGlobal(workspace, config, authInfo, new SMTokens(authInfo.getSmAccessToken(), authInfo.getSmRefreshToken()),
            serverApi, callbacks -> { });
    }

    /** A team workspace in dir over a bare Eclipse workspace (projects open), signed in, the platform's with the Team application. */
    public TeamWorkspaceImpl workspace(Path dir, String user, String password) throws Exception {
        // The project proxy reports isOpen as true, and the root proxy answers getLocation with
        // dir and every other call with that project.
        IProject project = proxy(IProject.class, name -> name.equals("isOpen") ? true : null);
        IWorkspaceRoot root = proxy(IWorkspaceRoot.class, name -> name.equals("getLocation") ? IPath.fromPath(dir) : project);
        // The anonymous subclass exposes the protected setWorkspaceSession. Because a session is
        // set, initializeProjects would not try to sign in again, and the null platform and
        // callback handler are never used for that.
        var workspace = new TeamWorkspaceImpl(null, proxy(IWorkspace.class, name -> root), null) {
            void signIn(DCSessionGlobal session) {
                setWorkspaceSession(session);
            }
        };
        workspace.signIn(signIn(workspace, user, password));
        DBeaverApplicationTeam application = new DBeaverApplicationTeam();
        // The platform proxy returns the application for getApplication and offers the workspace
        // for every other call.
        DBWorkbench.setPlatform(proxy(DBPPlatformDesktop.class, name -> name.equals("getApplication") ? application : workspace));
        return workspace;
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Function<String, Object> answer) {
        return (T) Proxy.newProxyInstance(TestServer.class.getClassLoader(), new Class<?>[]{type},
            (p, m, a) -> {
                Object result = answer.apply(m.getName());
                // Answers are filtered by return type: a boolean method yields true only for
                // Boolean.TRUE, and an answer that is not an instance of the return type becomes
                // null. For example, the root's project answer is returned by getProject but not
                // by a method returning an array.
                return m.getReturnType() == boolean.class ? Boolean.TRUE.equals(result) : m.getReturnType().isInstance(result) ? result : null;
            });
    }

    @Override
    public void close() {
        // The platform is cleared before the server stops, so no later test sees this workspace.
        DBWorkbench.setPlatform(null);
        server.stop();
    }
}
