// Stand-in for the host platform's authentication status.
package org.jkiss.dbeaver.model.auth;

public enum SMAuthStatus {
    SUCCESS,
    IN_PROGRESS,
    ERROR
}
