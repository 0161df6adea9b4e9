/*
 * Adds a "Share credentials" checkbox to a connection's authentication settings and keeps it in
 * step with the data source container. createControl builds it only for an AuthModelSelector with
 * an active data source, in distributed mode, for a non-private project, when the workspace grants
 * the "database-developer" realm permission; otherwise it adds an empty label, and a checkbox
 * never created leaves loadSettings and saveSettings doing nothing. For admins of a
 * TeamWorkspaceImpl a Manage button can mark the registered data source as shared and opens the
 * credentials management dialog. The checkbox selection decides whether the selector's own auth
 * settings stay enabled.
 */
package com.renritor.team.ui;

import com.renritor.team.ui.internal.TeamMessages;
import com.renritor.team.workspace.TeamWorkspaceImpl;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.app.DBPWorkspace;
import org.jkiss.dbeaver.model.secret.DBSSecretController;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.IObjectPropertyConfigurator;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.dialogs.connection.AuthModelSelector;
import org.jkiss.utils.CommonUtils;

public class SharedCredentialsConfigurator implements IObjectPropertyConfigurator<Object, DBPDataSourceContainer> {

    /**
     * Null until createControl passes all its checks; loadSettings and saveSettings test it before
     * use.
     */
    protected Button sharedCredentialsCheck;

    public SharedCredentialsConfigurator() {
    }

    @Override
    public void createControl(Composite parent, Object object, Runnable propertyChangeListener) {
        if (!(object instanceof AuthModelSelector) || ((AuthModelSelector) object).getActiveDataSource() == null) {
            // Only valid for connection config
            UIUtils.createEmptyLabel(parent, 1, 1);
            return;
        }
        AuthModelSelector ams = (AuthModelSelector) object;
        DBPDataSourceContainer activeDataSource = ams.getActiveDataSource();
        DBPWorkspace workspace = DBWorkbench.getPlatform().getWorkspace();

        boolean allowsSharedCredentials = DBWorkbench.isDistributed() && !activeDataSource.getProject().isPrivateProject();
        // Both conditions must hold; failing either gives the same one-cell empty label as the
        // earlier check.
        if (!allowsSharedCredentials || !workspace.hasRealmPermission("database-developer")) {
            UIUtils.createEmptyLabel(parent, 1, 1);
            return;
        }

        Composite authModelComp = UIUtils.createComposite(parent, 2);

        // The initial state is the inverse of the auth settings state. The end of this method then
        // applies the checkbox back to the selector.
        sharedCredentialsCheck = UIUtils.createCheckbox(
                    authModelComp,
                    "Share credentials",
                    !ams.isAuthSettingsEnabled());
        sharedCredentialsCheck.setToolTipText("Saved credentials will be accessible to all users who have access to this connection configuration");
        sharedCredentialsCheck.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

        // Other users see the checkbox disabled, but saveSettings still writes its selection to
        // the container.
        if (!(workspace instanceof TeamWorkspaceImpl tw && tw.isAdmin())) {
            sharedCredentialsCheck.setEnabled(false);
        } else {
            UIUtils.createPushButton(
                    authModelComp,
                    "Manage",
                    null,
                    SelectionListener.widgetSelectedAdapter(e -> {
                        try {
                            // A DBException from obtaining the project's secret controller is
                            // shown as an error and stops the action before any change.
                            DBSSecretController secretController = DBSSecretController.getProjectSecretController(activeDataSource.getProject());
                            // Managing goes on only if the project secret controller supports managing
                            // shared credentials.
                            if (!CommonUtils.isBitSet(secretController.getSupportedFeatures(), DBSSecretController.FEATURE_MANAGE_SHARED_CREDENTIALS)) {
                                UIUtils.showMessageBox(parent.getShell(), TeamMessages.credentials_manage_restricted_title, TeamMessages.credentials_edit_unsupported_message, SWT.ICON_ERROR);
                                return;
                            }
                        } catch (DBException ex) {
                            DBWorkbench.getPlatformUI().showError(TeamMessages.credentials_manage_error_title, null, ex);
                            return;
                        }
                        // Check all necessary stuff
                        DBPDataSourceContainer originalDS = activeDataSource.getRegistry().getDataSource(activeDataSource.getId());
                        if (originalDS == null) {
                            UIUtils.showMessageBox(parent.getShell(), TeamMessages.credentials_manage_restricted_title, TeamMessages.credentials_connection_required_message, SWT.ICON_ERROR);
                            return;
                        }
                        // Declining the confirmation cancels the whole action; on consent the
                        // registered container is flagged shared and persisted at once, without
                        // waiting for saveSettings, and the edited container and checkbox are set
                        // to match.
                        if (!originalDS.isSharedCredentials()) {
                            if (!UIUtils.confirmAction(TeamMessages.credentials_save_confirm_title, TeamMessages.credentials_save_confirm_message)) {
                                return;
                            }
                            originalDS.setSharedCredentials(true);
                            originalDS.persistConfiguration();
                            activeDataSource.setSharedCredentials(true);
                            sharedCredentialsCheck.setSelection(true);
                        }
                        // The dialog result returned by manageCredentials is not used here.
                        manageCredentials(parent.getShell(), activeDataSource);
                    }));
        }

        // Example: if the selector's auth settings were enabled, the checkbox starts unchecked and
        // enableAuthSettings(true, false) keeps them enabled; if they were disabled, it starts
        // checked and they stay disabled.
        ams.enableAuthSettings(!sharedCredentialsCheck.getSelection(), false);
    }

    private boolean manageCredentials(Shell shell, DBPDataSourceContainer dataSource) {
        SharedCredentialsManageDialog dialog = new SharedCredentialsManageDialog(shell, dataSource);
        // True only when the management dialog closes with OK.
        return dialog.open() == IDialogConstants.OK_ID;
    }

    @Override
    public boolean isComplete() {
        // No validation is done, so this page never blocks completion.
        return true;
    }

    @Override
    public void loadSettings(DBPDataSourceContainer dataSourceContainer) {
        if (sharedCredentialsCheck != null) {
            // The container's stored flag replaces the initial selection that createControl
            // derived from the selector.
            sharedCredentialsCheck.setSelection(dataSourceContainer.isSharedCredentials());
        }
    }

    @Override
    public void saveSettings(DBPDataSourceContainer dataSourceContainer) {
        if (sharedCredentialsCheck != null) {
            dataSourceContainer.setSharedCredentials(sharedCredentialsCheck.getSelection());
        }
    }

    @Override
    public void resetSettings(DBPDataSourceContainer dataSourceContainer) {
    }
}
