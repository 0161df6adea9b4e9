// Stand-in for the host platform's exception for an interrupted (cancelled) operation.
package org.jkiss.dbeaver.runtime;

import org.jkiss.dbeaver.DBException;

public class DBInterruptedException extends DBException {

    public DBInterruptedException(String message) {
        super(message);
    }

    public DBInterruptedException(String message, Throwable cause) {
        super(message, cause);
    }
}
