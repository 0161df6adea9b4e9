/*
 * Handles a command by opening the credentials dialog for the first selected element when that
 * element is a navigator data-source node. Any other selection does nothing, and the handler
 * always returns null.
 */
package com.renritor.team.ui;

import com.renritor.team.ui.internal.TeamMessages;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.navigator.DBNDataSource;
import org.jkiss.dbeaver.runtime.DBWorkbench;

public class EditConnectionCredentialsHandler extends AbstractHandler {
    @Override
    public Object execute(ExecutionEvent event) {
        IStructuredSelection selection = HandlerUtil.getCurrentStructuredSelection(event);
        if (!(selection.getFirstElement() instanceof DBNDataSource nds)) {
            return null;
        }
        try {
            EditConnectionCredentialsDialog dialog = new EditConnectionCredentialsDialog(HandlerUtil.getActiveShell(event), nds.getDataSourceContainer());
            // Because the dialog does not block, open() returns once the controls exist, which
            // lets loadSettings fill them at once. A blocking open would run loadSettings only
            // after the dialog closed.
            dialog.setBlockOnOpen(false);
            dialog.open();
            dialog.loadSettings();
        } catch (DBException ex) {
            DBWorkbench.getPlatformUI().showError(
                TeamMessages.credentials_edit_error_title,
                TeamMessages.credentials_edit_error_message,
                ex
            );
        }
        return null;
    }
}
