// Stand-in for the host platform's authenticated session.
package org.jkiss.dbeaver.model.auth;

import java.time.LocalDateTime;

public interface SMSession extends AutoCloseable {

    SMAuthSpace getSessionSpace();

    SMSessionContext getSessionContext();

    SMSessionPrincipal getSessionPrincipal();

    String getSessionId();

    LocalDateTime getSessionStart();

    @Override
    void close();
}
