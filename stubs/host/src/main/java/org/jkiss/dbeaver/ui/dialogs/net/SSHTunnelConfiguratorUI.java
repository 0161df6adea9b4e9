// Stand-in for the host platform's settings panel of the SSH tunnel network handler: host, user and password.
package org.jkiss.dbeaver.ui.dialogs.net;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.jkiss.dbeaver.model.net.DBWHandlerConfiguration;
import org.jkiss.dbeaver.registry.configurator.DBPConnectionEditIntention;
import org.jkiss.dbeaver.ui.AbstractObjectPropertyConfigurator;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.utils.CommonUtils;

/**
 * This stub edits only the host, user name and password, unlike the host platform's SSH tunnel
 * panel, which also edits the port, the authentication method with a private key option, and
 * further tunnel settings.
 */
public class SSHTunnelConfiguratorUI extends AbstractObjectPropertyConfigurator<Object, DBWHandlerConfiguration> {

    private Text hostText;
    private Text userNameText;
    private Text passwordText;
    private Button savePasswordCheck;

    @Override
    public void createControl(Composite parent, Object object, Runnable propertyChangeListener) {
        Composite composite = UIUtils.createComposite(parent, 2);
        hostText = UIUtils.createLabelText(composite, "Host", null, SWT.BORDER);
        hostText.setEnabled(getEditIntention() != DBPConnectionEditIntention.CREDENTIALS_ONLY);
        userNameText = UIUtils.createLabelText(composite, "User name", null, SWT.BORDER);
        passwordText = UIUtils.createLabelText(composite, "Password", null, SWT.BORDER | SWT.PASSWORD);
        UIUtils.createEmptyLabel(composite, 1, 1);
        savePasswordCheck = UIUtils.createCheckbox(composite, "Save password", false);
        hostText.addModifyListener(e -> propertyChangeListener.run());
        userNameText.addModifyListener(e -> propertyChangeListener.run());
    }

    @Override
    public void loadSettings(DBWHandlerConfiguration configuration) {
        hostText.setText(CommonUtils.notEmpty(configuration.getStringProperty(DBWHandlerConfiguration.PROP_HOST)));
        userNameText.setText(CommonUtils.notEmpty(configuration.getUserName()));
        passwordText.setText(CommonUtils.notEmpty(configuration.getPassword()));
        savePasswordCheck.setSelection(configuration.isSavePassword());
    }

    @Override
    public void saveSettings(DBWHandlerConfiguration configuration) {
        configuration.setProperty(DBWHandlerConfiguration.PROP_HOST, CommonUtils.nullIfEmpty(hostText.getText().trim()));
        configuration.setUserName(CommonUtils.nullIfEmpty(userNameText.getText().trim()));
        configuration.setPassword(CommonUtils.nullIfEmpty(passwordText.getText()));
        configuration.setSavePassword(savePasswordCheck.getSelection());
    }

    @Override
    public void resetSettings(DBWHandlerConfiguration configuration) {
        loadSettings(configuration);
    }

    @Override
    public boolean isComplete() {
        return !CommonUtils.isEmptyTrimmed(hostText.getText()) && !CommonUtils.isEmptyTrimmed(userNameText.getText());
    }
}
