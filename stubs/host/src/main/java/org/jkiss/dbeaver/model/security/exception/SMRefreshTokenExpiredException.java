// Stand-in for the host platform's error of a refresh token the server no longer accepts.
package org.jkiss.dbeaver.model.security.exception;

import org.jkiss.dbeaver.DBException;

public class SMRefreshTokenExpiredException extends DBException {

    public SMRefreshTokenExpiredException(String message) {
        super(message);
    }
}
