// Stand-in for the maker's session helpers.
package com.renritor.model.auth;

import org.jkiss.dbeaver.model.app.DBPWorkspace;
import org.jkiss.dbeaver.model.auth.SMSession;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public class SMAuthUtils {

    public static SMSession getPrimarySession(DBRProgressMonitor monitor, DBPWorkspace workspace) {
        SMSession session = workspace.getAuthContext().findSpaceSession(workspace);
        return session != null ? session : workspace.getWorkspaceSession();
    }
}
