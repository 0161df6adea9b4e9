/*
 * Command handler that, after a confirmation dialog, clears every user object filter of the
 * selected node's data source and refreshes the affected node in the navigator.
 */
package com.renritor.team.ui.navigator.actions;

import com.renritor.team.ui.internal.TeamMessages;

import java.util.Collections;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.handlers.HandlerUtil;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.navigator.DBNDatabaseItem;
import org.jkiss.dbeaver.model.navigator.DBNDatabaseNode;
import org.jkiss.dbeaver.model.navigator.DBNNode;
import org.jkiss.dbeaver.registry.UserDBSObjectFilterUtils;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.navigator.NavigatorUtils;
import org.jkiss.dbeaver.ui.navigator.actions.NavigatorHandlerRefresh;

public class NavigatorHandlerFilterUserFilterRemove extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        final ISelection selection = HandlerUtil.getCurrentSelection(event);
        final DBNNode node = NavigatorUtils.getSelectedNode(selection);

        // For a database item the parent node is used, so the refresh covers the folder that holds
        // it; any other selected node is itself the target, and an empty selection gives null.
        final DBNDatabaseNode parentNode = (DBNDatabaseNode) (node instanceof DBNDatabaseItem ? node.getParentNode() : node);
        if (parentNode == null) {
            return null;
        }

        try {
            // Nothing changes when the user declines the confirmation.
            if (UIUtils.confirmAction(
                TeamMessages.actions_navigator_user_filters_remove_title,
                TeamMessages.actions_navigator_user_filters_remove_question)
            ) {
                // Clearing works on the whole data source container, so user filters on every node
                // of that connection are removed, not only those under the selection.
                UserDBSObjectFilterUtils.clearUserObjectFilters(parentNode.getDataSourceContainer());
                NavigatorHandlerRefresh.refreshNavigator(Collections.singletonList(parentNode));
            }
        } catch (DBException e) {
            // The DBException is wrapped so the command framework receives its own exception type.
            throw new ExecutionException("Error while user filters remove", e);
        }
        return null;
    }
}
