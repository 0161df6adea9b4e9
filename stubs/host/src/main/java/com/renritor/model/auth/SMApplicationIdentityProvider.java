// Stand-in for the maker's provider of the application's signed-in session.
package com.renritor.model.auth;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.app.DBPWorkspace;
import org.jkiss.dbeaver.model.auth.SMSession;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

import javax.security.auth.callback.CallbackHandler;

public interface SMApplicationIdentityProvider {

    SMSession acquireApplicationSession(
        DBRProgressMonitor monitor,
        String authTitle,
        SMSession mainSession,
        DBPWorkspace workspace,
        CallbackHandler handler
    ) throws DBException;
}
