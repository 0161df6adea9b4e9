// Stand-in for the host platform's source of the signed-in user's credentials.
package org.jkiss.dbeaver.model.auth;

import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;

public interface SMCredentialsProvider {

    @Nullable
    SMCredentials getActiveUserCredentials();

    void refreshSMSession() throws DBException;

    default boolean hasPermission(String permission) {
        SMCredentials credentials = getActiveUserCredentials();
        return credentials != null && credentials.hasPermission(permission);
    }
}
