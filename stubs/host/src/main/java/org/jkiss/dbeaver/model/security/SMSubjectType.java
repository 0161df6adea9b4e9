// Stand-in for the host platform's kinds of security subjects.
package org.jkiss.dbeaver.model.security;

public enum SMSubjectType {
    user,
    team
}
