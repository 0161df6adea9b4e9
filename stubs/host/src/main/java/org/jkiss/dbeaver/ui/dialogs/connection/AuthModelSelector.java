// Stand-in for the host platform's authentication settings of a connection, with the property configurators registered for it.
package org.jkiss.dbeaver.ui.dialogs.connection;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.registry.ApplicationPolicyProvider;
import org.jkiss.dbeaver.registry.configurator.DBPConnectionEditIntention;
import org.jkiss.dbeaver.registry.configurator.UIPropertyConfiguratorDescriptor;
import org.jkiss.dbeaver.registry.configurator.UIPropertyConfiguratorRegistry;
import org.jkiss.dbeaver.ui.IObjectPropertyConfigurator;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.utils.CommonUtils;

/**
 * This stub shows a fixed user name and password group with no way to pick an authentication
 * model, unlike the host platform's AuthModelSelector, which offers a choice of the driver's
 * authentication models and shows the settings panel of the selected model.
 */
public class AuthModelSelector extends Composite {

    private static final Log log = Log.getLog(AuthModelSelector.class);
    public static final String POLICY_CREDENTIALS_SAVE_RESTRICTED = "connection.credentials.save.restricted";

    @Nullable
    private final DBPDataSourceContainer activeDataSource;
    private final Text userNameText;
    private final Text passwordText;
    private final Button savePasswordCheck;
    private final boolean savePasswordRestricted;
    private final List<IObjectPropertyConfigurator<Object, DBPDataSourceContainer>> configurators = new ArrayList<>();
    private boolean authSettingsEnabled;

    public AuthModelSelector(
        @NotNull Composite parent,
        @Nullable DBPDataSourceContainer activeDataSource,
        @NotNull DBPConnectionEditIntention intention,
        @Nullable Runnable changeListener
    ) {
        super(parent, SWT.NONE);
        this.activeDataSource = activeDataSource;
        this.authSettingsEnabled = activeDataSource == null || !activeDataSource.isSharedCredentials();
        setLayout(new GridLayout(1, false));

        Group group = new Group(this, SWT.NONE);
        group.setText("Authentication");
        group.setLayout(new GridLayout(2, false));
        group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        userNameText = UIUtils.createLabelText(group, "User name", null, SWT.BORDER);
        passwordText = UIUtils.createLabelText(group, "Password", null, SWT.BORDER | SWT.PASSWORD);
        UIUtils.createEmptyLabel(group, 1, 1);
        savePasswordCheck = UIUtils.createCheckbox(group, "Save password", false);
        savePasswordRestricted = ApplicationPolicyProvider.getInstance().isPolicyEnabled(POLICY_CREDENTIALS_SAVE_RESTRICTED);
        if (changeListener != null) {
            userNameText.addModifyListener(e -> changeListener.run());
            passwordText.addModifyListener(e -> changeListener.run());
        }

        if (intention != DBPConnectionEditIntention.CREDENTIALS_ONLY) {
            for (UIPropertyConfiguratorDescriptor descriptor : UIPropertyConfiguratorRegistry.getInstance().getDescriptors(AuthModelSelector.class.getName())) {
                try {
                    IObjectPropertyConfigurator<Object, DBPDataSourceContainer> configurator = descriptor.createConfigurator();
                    configurator.createControl(this, this, changeListener == null ? () -> {} : changeListener);
                    configurators.add(configurator);
                } catch (DBException e) {
                    log.error("Error creating auth configurator", e);
                }
            }
        }
        updateEnablement();
    }

    @Nullable
    public DBPDataSourceContainer getActiveDataSource() {
        return activeDataSource;
    }

    public boolean isAuthSettingsEnabled() {
        return authSettingsEnabled;
    }

    public void enableAuthSettings(boolean enable, boolean clearValues) {
        authSettingsEnabled = enable;
        if (clearValues) {
            userNameText.setText("");
            passwordText.setText("");
        }
        updateEnablement();
    }

    public void loadSettings(@NotNull DBPDataSourceContainer dataSource) {
        DBPConnectionConfiguration cfg = dataSource.getConnectionConfiguration();
        userNameText.setText(CommonUtils.notEmpty(cfg.getUserName()));
        passwordText.setText(CommonUtils.notEmpty(cfg.getUserPassword()));
        savePasswordCheck.setSelection(dataSource.isSavePassword() && !savePasswordRestricted);
        for (IObjectPropertyConfigurator<Object, DBPDataSourceContainer> configurator : configurators) {
            configurator.loadSettings(dataSource);
        }
        updateEnablement();
    }

    public void saveSettings(@NotNull DBPDataSourceContainer dataSource) {
        for (IObjectPropertyConfigurator<Object, DBPDataSourceContainer> configurator : configurators) {
            configurator.saveSettings(dataSource);
        }
        if (!authSettingsEnabled) {
            return;
        }
        DBPConnectionConfiguration cfg = dataSource.getConnectionConfiguration();
        cfg.setUserName(CommonUtils.nullIfEmpty(userNameText.getText().trim()));
        cfg.setUserPassword(CommonUtils.nullIfEmpty(passwordText.getText()));
        dataSource.setSavePassword(savePasswordCheck.getSelection() && !savePasswordRestricted);
    }

    public boolean isComplete() {
        if (authSettingsEnabled && CommonUtils.isEmptyTrimmed(userNameText.getText())) {
            return false;
        }
        return configurators.stream().allMatch(IObjectPropertyConfigurator::isComplete);
    }

    private void updateEnablement() {
        userNameText.setEnabled(authSettingsEnabled);
        passwordText.setEnabled(authSettingsEnabled);
        savePasswordCheck.setEnabled(authSettingsEnabled && !savePasswordRestricted);
        if (savePasswordRestricted) {
            savePasswordCheck.setSelection(false);
            savePasswordCheck.setToolTipText("Saving credentials is restricted by the server");
        }
    }
}
