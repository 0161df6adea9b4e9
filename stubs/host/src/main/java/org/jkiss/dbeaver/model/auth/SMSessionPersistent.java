// Stand-in for the host platform's session that keeps attributes.
package org.jkiss.dbeaver.model.auth;

public interface SMSessionPersistent extends SMSession {

    Object getAttribute(String name);

    void setAttribute(String name, Object value);

    Object removeAttribute(String name);
}
