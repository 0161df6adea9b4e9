/*
 * Command handler that opens the session information dialog for the workspace's current session,
 * on the active workbench shell.
 */
package com.renritor.team.ui;

import com.renritor.team.application.internal.TeamAppMessages;
import com.renritor.team.ui.internal.TeamMessages;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.jkiss.dbeaver.model.auth.SMSession;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.UIUtils;

public class SessionInformationHandler extends AbstractHandler {
    @Override
    public Object execute(ExecutionEvent event) {
        SMSession session = DBWorkbench.getPlatform().getWorkspace().getWorkspaceSession();
        // Without a session, an error box is shown instead of the dialog; in both cases execute
        // returns null.
        if (session == null) {
            DBWorkbench.getPlatformUI().showError(TeamAppMessages.dialog_session_information_title, TeamMessages.session_information_missing_message);
        } else {
            new SessionInformationDialog(UIUtils.getActiveWorkbenchShell(), session).open();
        }
        return null;
    }
}
