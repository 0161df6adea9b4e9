/*
 * Checks services of DBeaverApplicationTeam against a TeamWorkspaceImpl whose session is set
 * directly. The platform is a proxy that answers getWorkspace and getApplication and returns null
 * for everything else, and it is cleared after each test.
 */
package com.renritor.team.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renritor.model.ai.rag.RAGEmbeddingStorage;
import com.renritor.remote.client.qm.RAGStorageClient;
import com.renritor.team.TestServer;
import com.renritor.team.ai.rag.RAGEmbeddingStorageTDAdapterFactory;
import com.renritor.team.workspace.TeamWorkspaceImpl;

import java.lang.reflect.Proxy;

import org.eclipse.core.resources.IWorkspace;
import org.jkiss.dbeaver.model.app.DBPPlatform;
import org.jkiss.dbeaver.model.auth.SMSession;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ApplicationServicesTest {

    private final DBeaverApplicationTeam application = new DBeaverApplicationTeam();
    private TeamWorkspaceImpl workspace;

    @AfterEach
    void resetPlatform() {
        DBWorkbench.setPlatform(null);
    }

    /**
     * The proxy reads the workspace field on every call, so it returns the workspace assigned
     * after the proxy is built.
     */
    private void startPlatform(SMSession session) {
        DBPPlatform platform = (DBPPlatform) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{DBPPlatform.class},
            (proxy, method, args) -> switch (method.getName()) {
                case "getWorkspace" -> workspace;
                case "getApplication" -> application;
                default -> null;
            });
        IWorkspace eclipseWorkspace = (IWorkspace) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IWorkspace.class},
            (proxy, method, args) -> null);
        // An instance initializer sets the session through the protected setter, so no sign-in
        // runs; the callback handler does nothing.
        workspace = new TeamWorkspaceImpl(platform, eclipseWorkspace, callbacks -> { }) {
            {
                setWorkspaceSession(session);
            }
        };
        DBWorkbench.setPlatform(platform);
    }

    @Test
    void productFeaturesFollowTheRoleOnceItIsKnown() throws Exception {
        startPlatform(null);
        // With no session the role is not yet known: multi-fs is on and sql-editor is off until a
        // developer signs in.
        assertTrue(application.hasProductFeature("multi-fs"));
        assertFalse(application.hasProductFeature("sql-editor"));
        try (TestServer server = TestServer.start()) {
            startPlatform(server.signIn(null, "developer", "developer"));
            assertTrue(application.hasProductFeature("sql-editor"));
        }
    }

    @Test
    void remoteSessionGetsTheRefusingLicenceServiceAndRagStorage() throws Exception {
        try (TestServer server = TestServer.start()) {
            startPlatform(server.signIn(null, "admin", "admin"));
            // The licence service gives no active licence for a remote session.
            assertNull(application.getLicenseService().getActiveProductLicense(true));
            RAGEmbeddingStorageTDAdapterFactory factory = new RAGEmbeddingStorageTDAdapterFactory();
            RAGEmbeddingStorage storage = factory.getAdapter(workspace, RAGEmbeddingStorage.class);
            // The storage adapter for the workspace is a client pointed at the test server's URL.
            assertEquals(server.url, ((RAGStorageClient) storage).getClientConfiguration().getApiUrl());
            // Any object other than the workspace yields no storage.
            assertNull(factory.getAdapter(new Object(), RAGEmbeddingStorage.class));
        }
    }
}
