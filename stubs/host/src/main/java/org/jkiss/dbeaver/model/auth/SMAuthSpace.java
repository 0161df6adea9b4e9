// Stand-in for the host platform's space (workspace) that sessions authenticate in.
package org.jkiss.dbeaver.model.auth;

public interface SMAuthSpace {

    SMSessionContext getAuthContext();
}
