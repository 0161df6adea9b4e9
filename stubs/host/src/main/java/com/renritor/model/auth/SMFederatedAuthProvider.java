// Stand-in for the maker's application hook that fills credentials from an extra federated sign-in.
package com.renritor.model.auth;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public interface SMFederatedAuthProvider {

    boolean updateFederatedCredentialsFromSession(
        DBRProgressMonitor monitor,
        String authContextType,
        String authSpaceTitle,
        SMSessionAuthCredentials credentials
    ) throws DBException;
}
