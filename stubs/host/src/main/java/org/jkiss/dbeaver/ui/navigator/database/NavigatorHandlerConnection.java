// Stand-in for the host platform's connection commands of the projects view: connect, disconnect, edit, properties.
package org.jkiss.dbeaver.ui.navigator.database;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.handlers.HandlerUtil;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.navigator.DBNDatabaseNode;
import org.jkiss.dbeaver.model.navigator.DBNNode;
import org.jkiss.dbeaver.model.navigator.DBNProject;
import org.jkiss.dbeaver.registry.DataSourceDescriptor;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.runtime.ui.UIServiceConnections;
import org.jkiss.dbeaver.ui.dialogs.connection.EditConnectionDialog;
import org.jkiss.dbeaver.ui.navigator.NavigatorUtils;

public class NavigatorHandlerConnection extends AbstractHandler implements IExecutableExtension {

    private String action;

    @Override
    public void setInitializationData(IConfigurationElement config, String propertyName, Object data) {
        this.action = String.valueOf(data);
    }

    @Override
    public Object execute(ExecutionEvent event) {
        DBNNode node = NavigatorUtils.getSelectedNode(HandlerUtil.getCurrentSelection(event));
        Shell shell = HandlerUtil.getActiveShell(event);
        if ("properties".equals(action)) {
            while (node != null && !(node instanceof DBNProject)) {
                node = node.getParentNode();
            }
            IProject project = node == null ? null : node.getAdapter(IProject.class);
            PreferenceDialog dialog = project == null ? null : PreferencesUtil.createPropertyDialogOn(shell, project, null, null, null);
            if (dialog != null) {
                dialog.open();
            }
            return null;
        }
        if (!(node instanceof DBNDatabaseNode databaseNode)) {
            return null;
        }
        DBPDataSourceContainer dataSource = databaseNode.getDataSourceContainer();
        UIServiceConnections connections = new UIServiceConnections();
        switch (action) {
            case "connect" -> connections.connect(dataSource);
            case "disconnect" -> connections.disconnect(dataSource);
            case "edit" -> {
                try {
                    new EditConnectionDialog(shell, (DataSourceDescriptor) dataSource).open();
                } catch (DBException e) {
                    DBWorkbench.getPlatformUI().showError("Edit connection", "Can't edit '" + dataSource.getName() + "'", e);
                }
            }
            default -> throw new IllegalStateException("Unknown connection action " + action);
        }
        return null;
    }
}
