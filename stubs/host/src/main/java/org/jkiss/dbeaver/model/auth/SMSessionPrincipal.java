// Stand-in for the host platform's user of a session.
package org.jkiss.dbeaver.model.auth;

public interface SMSessionPrincipal {

    String getUserDomain();

    String getUserName();
}
