// Stand-in for the host platform's navigator refresh: reloads nodes' children and updates the views showing them.
package org.jkiss.dbeaver.ui.navigator.actions;

import java.util.Collection;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.ui.handlers.HandlerUtil;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.navigator.DBNNode;
import org.jkiss.dbeaver.ui.navigator.NavigatorUtils;

public class NavigatorHandlerRefresh extends AbstractHandler {

    private static final Log log = Log.getLog(NavigatorHandlerRefresh.class);

    @Override
    public Object execute(ExecutionEvent event) {
        DBNNode node = NavigatorUtils.getSelectedNode(HandlerUtil.getCurrentSelection(event));
        if (node != null) {
            refreshNavigator(java.util.List.of(node));
        }
        return null;
    }

    /**
     * Refreshes each node on the calling thread with a null monitor, unlike DBeaver, which runs
     * the refresh as a background job.
     */
    public static void refreshNavigator(Collection<? extends DBNNode> refreshObjects) {
        for (DBNNode node : refreshObjects) {
            try {
                node.refreshNode(null, NavigatorHandlerRefresh.class);
            } catch (DBException e) {
                log.error("Error refreshing " + node.getNodeName(), e);
            }
        }
    }
}
