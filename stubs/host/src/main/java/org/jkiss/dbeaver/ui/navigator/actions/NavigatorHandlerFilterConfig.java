// Stand-in for the host platform's "Configure filter" command of the navigator; hands over to the filter UI service.
package org.jkiss.dbeaver.ui.navigator.actions;

import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;
import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.app.DBPDataSourceRegistry;
import org.jkiss.dbeaver.model.navigator.DBNDatabaseFolder;
import org.jkiss.dbeaver.model.navigator.DBNDatabaseItem;
import org.jkiss.dbeaver.model.navigator.DBNDatabaseNode;
import org.jkiss.dbeaver.model.navigator.DBNNode;
import org.jkiss.dbeaver.model.navigator.meta.DBXTreeItem;
import org.jkiss.dbeaver.model.struct.DBSObjectFilter;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.navigator.NavigatorUtils;
import org.jkiss.dbeaver.ui.navigator.UIServiceFilterConfig;
import org.jkiss.dbeaver.ui.navigator.dialogs.EditObjectFilterDialog;

public class NavigatorHandlerFilterConfig extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) {
        DBNNode node = NavigatorUtils.getSelectedNode(HandlerUtil.getCurrentSelection(event));
        DBNDatabaseFolder folder = node instanceof DBNDatabaseItem item ? (DBNDatabaseFolder) item.getParentNode() : node instanceof DBNDatabaseFolder f ? f : null;
        if (folder == null) {
            DBWorkbench.getPlatformUI().showMessageBox("Configure filter", "Select a folder of database objects", false);
            return null;
        }
        DBNDatabaseNode originalNode = (DBNDatabaseNode) node;
        Shell shell = HandlerUtil.getActiveShell(event);
        try {
            UIServiceFilterConfig service = DBWorkbench.getService(UIServiceFilterConfig.class);
            if (service == null) {
                new FilterConfigDelegate(shell, originalNode, folder, folder.getItemsMeta()).configFilterInDialog();
            } else if (service.canBeFilteredByUser(originalNode)) {
                service.configFilterInDialog(shell, originalNode, folder, folder.getItemsMeta());
            } else {
                DBWorkbench.getPlatformUI().showMessageBox("Configure filter", "You have no permission to change this filter", true);
            }
        } catch (DBException e) {
            DBWorkbench.getPlatformUI().showError("Configure filter", "Error saving the filter", e);
        }
        return null;
    }

    // A filter is global when it applies to objects of its kind under no particular parent object.
    public static boolean isGlobalFilter(@NotNull DBNDatabaseNode originalNode, DBNNode parentNode) {
        return !(parentNode instanceof DBNDatabaseNode databaseNode) || databaseNode.getFilterObject() == null;
    }

    public static class FilterConfigDelegate {
        protected final Shell shell;
        protected final DBNDatabaseNode originalNode;
        protected final DBNDatabaseNode parentNode;
        protected final DBXTreeItem itemsMeta;
        protected final DBPDataSourceRegistry dsRegistry;

        public FilterConfigDelegate(Shell shell, DBNDatabaseNode originalNode, DBNDatabaseNode parentNode, DBXTreeItem itemsMeta) {
            this.shell = shell;
            this.originalNode = originalNode;
            this.parentNode = parentNode;
            this.itemsMeta = itemsMeta;
            this.dsRegistry = parentNode.getDataSourceContainer().getRegistry();
        }

        public void configFilterInDialog() throws DBException {
            boolean globalFilter = isGlobalFilter(originalNode, parentNode);
            processDialogResponse(new EditObjectFilterDialog(shell, dsRegistry, createDialogTitle(globalFilter), getObjectFilter(), globalFilter));
        }

        @NotNull
        protected DBSObjectFilter getObjectFilter() {
            DBSObjectFilter filter = parentNode.getNodeFilter(itemsMeta);
            return filter == null ? new DBSObjectFilter() : filter;
        }

        @NotNull
        protected String createDialogTitle(boolean globalFilter) {
            String title = itemsMeta.getLabel() + " of " + parentNode.getDataSourceContainer().getName();
            return globalFilter || parentNode.getFilterObject() == null ? title : title + " (" + parentNode.getFilterObject() + ")";
        }

        protected void processDialogResponse(@NotNull EditObjectFilterDialog dialog) throws DBException {
            if (dialog.open() == IDialogConstants.OK_ID) {
                processOKResponse(dialog);
            }
        }

        protected void processOKResponse(@NotNull EditObjectFilterDialog dialog) throws DBException {
            parentNode.setNodeFilter(itemsMeta, dialog.getFilter(), true);
            NavigatorHandlerRefresh.refreshNavigator(List.of(parentNode));
        }
    }
}
