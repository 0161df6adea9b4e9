// Stand-in for the host platform's session of a local workspace user; only its session type is used.
package org.jkiss.dbeaver.model.impl.app;

public final class LocalWorkspaceSession {

    public static final String DB_SESSION_TYPE = "desktop";

    private LocalWorkspaceSession() {
    }
}
