// Stand-in for the host platform's connection editor: name, URL, authentication and SSH tunnel, saved to the project.
package org.jkiss.dbeaver.ui.dialogs.connection;

import java.util.Objects;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.app.DBPDataSourceRegistry;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.connection.DBPDriver;
import org.jkiss.dbeaver.model.net.DBWHandlerConfiguration;
import org.jkiss.dbeaver.model.net.DBWHandlerDescriptor;
import org.jkiss.dbeaver.model.net.DBWNetworkProfile;
import org.jkiss.dbeaver.model.rcp.RCPProject;
import org.jkiss.dbeaver.model.secret.DBSSecretController;
import org.jkiss.dbeaver.registry.DataSourceDescriptor;
import org.jkiss.dbeaver.registry.configurator.UIPropertyConfiguratorDescriptor;
import org.jkiss.dbeaver.registry.configurator.UIPropertyConfiguratorRegistry;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.IDataSourceConnectionEditorSite;
import org.jkiss.dbeaver.ui.IObjectPropertyConfigurator;
import org.jkiss.dbeaver.ui.UIIcon;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.dialogs.BaseDialog;
import org.jkiss.utils.CommonUtils;

/**
 * This stub lays out a single page with name, URL, authentication and an SSH tunnel panel, unlike
 * the host platform's connection editor, which is a multi-page dialog built from the driver's
 * connection pages.
 */
public class EditConnectionDialog extends BaseDialog implements IDataSourceConnectionEditorSite {

    private final DataSourceDescriptor original;
    private final DataSourceDescriptor dataSource;
    private final ConnectionPageWithAuth connectionPage = new ConnectionPageWithAuth();
    private final DBWHandlerConfiguration sshConfiguration;
    @Nullable
    private IObjectPropertyConfigurator<Object, DBWHandlerConfiguration> sshConfigurator;
    private Text nameText;
    private Text urlText;
    private Combo profileCombo;
    private Button sshEnabledCheck;

    public EditConnectionDialog(@NotNull Shell shell, @NotNull DataSourceDescriptor original) throws DBException {
        super(shell, "Edit connection " + original.getName(), UIIcon.EDIT);
        this.original = original;
        this.dataSource = new DataSourceDescriptor(original, original.getRegistry(), false);
        if (original.getProject().isUseSecretStorage()) {
            dataSource.resolveSecrets(DBSSecretController.getProjectSecretController(original.getProject()));
        }
        DBPConnectionConfiguration cfg = dataSource.getConnectionConfiguration();
        DBWHandlerConfiguration ssh = cfg.getHandler(DBWHandlerDescriptor.SSH_TUNNEL.getId());
        if (ssh == null) {
            ssh = new DBWHandlerConfiguration(DBWHandlerDescriptor.SSH_TUNNEL);
        }
        this.sshConfiguration = ssh;
        connectionPage.setSite(this);
    }

    @Override
    protected Composite createDialogArea(Composite parent) {
        Composite composite = super.createDialogArea(parent);
        Composite general = UIUtils.createComposite(composite, 2);
        general.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        nameText = UIUtils.createLabelText(general, "Name", dataSource.getName(), SWT.BORDER);
        urlText = UIUtils.createLabelText(general, "URL", dataSource.getConnectionConfiguration().getUrl(), SWT.BORDER);
        ((GridData) urlText.getLayoutData()).widthHint = 400;

        connectionPage.createControl(composite);

        Group network = new Group(composite, SWT.NONE);
        network.setText("Network");
        network.setLayout(new GridLayout(2, false));
        network.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        profileCombo = UIUtils.createLabelCombo(network, "Network profile", SWT.DROP_DOWN | SWT.READ_ONLY);
        profileCombo.add("");
        for (DBWNetworkProfile profile : dataSource.getRegistry().getNetworkProfiles().getProfiles()) {
            profileCombo.add(profile.getProfileName());
        }
        profileCombo.setText(CommonUtils.notEmpty(dataSource.getConnectionConfiguration().getConfigProfileName()));
        sshEnabledCheck = UIUtils.createCheckbox(network, "Use " + DBWHandlerDescriptor.SSH_TUNNEL.getLabel(), null, sshConfiguration.isEnabled(), 2);
        UIPropertyConfiguratorDescriptor sshDescriptor = UIPropertyConfiguratorRegistry.getInstance()
            .getDescriptor(DBWHandlerDescriptor.SSH_TUNNEL.getImplClassName());
        if (sshDescriptor != null) {
            try {
                sshConfigurator = sshDescriptor.createConfigurator();
                Composite sshPanel = UIUtils.createComposite(network, 1);
                GridData gd = new GridData(GridData.FILL_HORIZONTAL);
                gd.horizontalSpan = 2;
                sshPanel.setLayoutData(gd);
                sshConfigurator.createControl(sshPanel, null, this::updateButtons);
                sshConfigurator.loadSettings(sshConfiguration);
            } catch (DBException e) {
                UIUtils.createWarningLabel(network, "No SSH settings: " + e.getMessage(), GridData.FILL_HORIZONTAL, 2);
            }
        }
        connectionPage.loadSettings();
        return composite;
    }

    @Override
    protected void okPressed() {
        boolean sshEnabled = sshEnabledCheck.getSelection();
        if (!connectionPage.isComplete() || (sshEnabled && sshConfigurator != null && !sshConfigurator.isComplete())) {
            DBWorkbench.getPlatformUI().showWarningMessageBox("Edit connection", "Fill in the user name and the SSH tunnel's host and user");
            return;
        }
        dataSource.setName(nameText.getText().trim());
        DBPConnectionConfiguration cfg = dataSource.getConnectionConfiguration();
        cfg.setUrl(urlText.getText().trim());
        cfg.setConfigProfileName(CommonUtils.nullIfEmpty(profileCombo.getText()));
        connectionPage.saveSettings(dataSource);
        if (sshConfigurator != null) {
            sshConfigurator.saveSettings(sshConfiguration);
        }
        sshConfiguration.setEnabled(sshEnabled);
        if (sshEnabled || cfg.getHandler(sshConfiguration.getId()) != null) {
            cfg.updateHandler(sshConfiguration);
        }
        boolean reconnect = original.isConnected() && !Objects.equals(cfg.getUrl(), original.getConnectionConfiguration().getUrl());
        DataSourceDescriptor previous = new DataSourceDescriptor(original, original.getRegistry(), false);
        try {
            original.copyFrom(dataSource);
            original.getRegistry().updateDataSource(original);
        } catch (DBException e) {
            original.copyFrom(previous);
            DBWorkbench.getPlatformUI().showError("Edit connection", "Error saving connection '" + original.getName() + "'", e);
            return;
        }
        if (reconnect) {
            DBWorkbench.getPlatformUI().showMessageBox("Edit connection", "Reconnect to use the new URL", false);
        }
        super.okPressed();
    }

    @Override
    public RCPProject getProject() {
        return original.getProject() instanceof RCPProject project ? project : null;
    }

    @Override
    public DBPDataSourceRegistry getDataSourceRegistry() {
        return original.getRegistry();
    }

    @Override
    public DBPDriver getDriver() {
        return dataSource.getDriver();
    }

    @Override
    public DBPDataSourceContainer getActiveDataSource() {
        return dataSource;
    }

    /**
     * Does nothing in this stub, so changes reported by the authentication or SSH panels never
     * refresh the dialog's buttons, unlike the host platform, where this call updates the buttons
     * of the editor's container.
     */
    @Override
    public void updateButtons() {
    }
}
