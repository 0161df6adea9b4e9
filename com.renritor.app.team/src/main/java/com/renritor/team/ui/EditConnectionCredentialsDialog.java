/*
 * Shows a dialog for editing only the credentials of one data source: the auth panel of a
 * connection page limited to credentials, and one collapsible section for each enabled network
 * handler that has a configurator. The constructor first loads the container's secrets from the
 * project's secret controller. It then builds the handler list, which stays empty when the
 * container uses shared credentials. The dialog has to be opened before loadSettings is called,
 * because the page and the configurators fill controls that createDialogArea creates. On OK the
 * page and the configurators write back into the container, and then either the secrets or the
 * whole configuration is persisted.
 */
package com.renritor.team.ui;

import com.renritor.team.ui.internal.TeamMessages;

import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.Section;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.app.DBPDataSourceRegistry;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.connection.DBPDriver;
import org.jkiss.dbeaver.model.net.DBWHandlerConfiguration;
import org.jkiss.dbeaver.model.net.DBWHandlerDescriptor;
import org.jkiss.dbeaver.model.net.DBWNetworkProfile;
import org.jkiss.dbeaver.model.net.DBWUtils;
import org.jkiss.dbeaver.model.rcp.RCPProject;
import org.jkiss.dbeaver.model.runtime.DBRRunnableContext;
import org.jkiss.dbeaver.model.secret.DBSSecretController;
import org.jkiss.dbeaver.registry.configurator.DBPConnectionEditIntention;
import org.jkiss.dbeaver.registry.configurator.UIPropertyConfiguratorDescriptor;
import org.jkiss.dbeaver.registry.configurator.UIPropertyConfiguratorRegistry;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.AbstractObjectPropertyConfigurator;
import org.jkiss.dbeaver.ui.IDataSourceConnectionEditorSite;
import org.jkiss.dbeaver.ui.IObjectPropertyConfigurator;
import org.jkiss.dbeaver.ui.UIIcon;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.dialogs.BaseDialog;
import org.jkiss.dbeaver.ui.dialogs.connection.ConnectionPageWithAuth;
import org.jkiss.utils.Pair;

/**
 * Acts as the editor site of the embedded connection page. Driver, data source, project and
 * registry come from the container. Wizard and runnable context return null, and the driver-editor
 * and settings-page requests return false.
 */
public class EditConnectionCredentialsDialog extends BaseDialog implements IDataSourceConnectionEditorSite {
    private static final Log log = Log.getLog(EditConnectionCredentialsDialog.class);

    private final ConnectionPageWithAuth connectionPage;
    private final DBPDataSourceContainer dataSourceContainer;

    /**
     * Pairs each enabled handler configuration with the configurator that edits it. Handlers whose
     * configurator came back null are filtered out, so getSecond() is never null in this list.
     */
    private final List<Pair<DBWHandlerConfiguration, IObjectPropertyConfigurator<Object, DBWHandlerConfiguration>>> handlerConfigurators;

    private final Runnable handlerChangedListener = () -> {

    };

    public EditConnectionCredentialsDialog(Shell shell, DBPDataSourceContainer dataSourceContainer) throws DBException {
        super(shell, "Edit connection credentials of the " + dataSourceContainer.getName(), UIIcon.EDIT);
        this.dataSourceContainer = dataSourceContainer;

        // Loads the stored secrets into the container before any control exists, so the values
        // that loadSettings later reads include them. A DBException here propagates out of the
        // constructor.
        this.dataSourceContainer.resolveSecrets(
            DBSSecretController.getProjectSecretController(dataSourceContainer.getProject()));

        // Renders only the one-column auth panel instead of the full connection page. It reports
        // the CREDENTIALS_ONLY intention, and getControl returns that panel.
        this.connectionPage = new ConnectionPageWithAuth() {
            @Override
            public void createControl(Composite parent) {
                super.createAuthPanel(parent, 1);
            }

            @Override
            public Control getControl() {
                return super.getAuthPanelComposite();
            }

            @Override
            protected DBPConnectionEditIntention getIntention() {
                return DBPConnectionEditIntention.CREDENTIALS_ONLY;
            }
        };
        this.connectionPage.setSite(this);

        // With shared credentials no handler sections are built, and okPressed closes without
        // saving anything.
        if (!this.dataSourceContainer.isSharedCredentials()) {
            DBPConnectionConfiguration cfg = dataSourceContainer.getConnectionConfiguration();
            DBWNetworkProfile activeProfile = DBWUtils.getNetworkProfile(dataSourceContainer);
            // When a network profile is active, its handler configurations are listed in place of
            // the connection's own.
            List<DBWHandlerConfiguration> handlerConfigurations = activeProfile == null ?
                cfg.getHandlers() :activeProfile.getConfigurations();

            // For example, three handlers where one is disabled and one has no registered
            // configurator leave a single entry in the list.
            this.handlerConfigurators = handlerConfigurations.stream()
                .filter(DBWHandlerConfiguration::isEnabled)
                .map(c -> Pair.of(c, createConfiguratorForHandler(c, activeProfile)))
                .filter(p -> p.getSecond() != null)
                .toList();
        } else {
            this.handlerConfigurators = Collections.emptyList();
        }
    }

    /**
     * Returns one of three results. The first is a warning placeholder when the active profile has
     * an enabled configuration for the same handler descriptor. The second is the registered
     * configurator, switched to credentials-only editing. The third is an error placeholder when a
     * DBException occurs. It returns null when no configurator is registered for the handler's
     * implementation class, and the constructor then drops the handler.
     */
    private static IObjectPropertyConfigurator<Object, DBWHandlerConfiguration> createConfiguratorForHandler(
        @NotNull DBWHandlerConfiguration handlerConfiguration,
        @Nullable DBWNetworkProfile activeProfile
    ) {
        try {
            DBWHandlerDescriptor handlerDescriptor = handlerConfiguration.getHandlerDescriptor();

            DBWHandlerConfiguration profileConfig = activeProfile == null ? null :
                activeProfile.getConfiguration(handlerDescriptor);
            // profileConfig can only be non-null when activeProfile is non-null, so the lambda can
            // call activeProfile.getProfileName() without a null check.
            if (profileConfig != null && profileConfig.isEnabled()) {
                return new PlaceholderPropertyConfigurator<>((parent, o) -> {
                    UIUtils.createWarningLabel(
                        parent,
                        handlerConfiguration.getTitle() + " provided by the " + activeProfile.getProfileName() + " profile",
                        GridData.FILL_BOTH,
                        1
                    );
                });
            }

            String implName = handlerDescriptor.getImplClassName();
            UIPropertyConfiguratorDescriptor configDescriptor = UIPropertyConfiguratorRegistry.getInstance().getDescriptor(implName);
            if (configDescriptor != null) {
                IObjectPropertyConfigurator<Object, DBWHandlerConfiguration> configurator = configDescriptor.createConfigurator();
                // Only AbstractObjectPropertyConfigurator exposes setEditIntention. Other
                // implementations keep whatever intention they have by default.
                if (configurator instanceof AbstractObjectPropertyConfigurator<?, ?> abstractConfigurator) {
                    abstractConfigurator.setEditIntention(DBPConnectionEditIntention.CREDENTIALS_ONLY);
                }
                return configurator;
            } else {
                log.debug("No configurator for " + handlerConfiguration.getTitle());
                return null;
            }
        } catch (DBException e) {
            // Any DBException from the descriptor, the registry lookup or createConfigurator
            // becomes a label, so the handler still gets a section. Because the placeholder
            // reports complete, it does not block OK.
            return new PlaceholderPropertyConfigurator<>((parent, o) -> {
                UIUtils.createWarningLabel(
                    parent,
                    "Failed to create configurator for " + handlerConfiguration.getTitle(),
                    GridData.FILL_BOTH,
                    1
                );
            });
        }
    }

    @Override
    protected Composite createDialogArea(Composite parent) {
        Composite composite = super.createDialogArea(parent);

        // The auth panel comes first, followed by one section for each handler in list order.
        this.connectionPage.createControl(composite);

        for (var pcp : handlerConfigurators) {
            // The section is expanded and collapsible, fills horizontally and does not grow
            // vertically.
            Section section = new Section(composite, Section.TWISTIE | Section.EXPANDED);
            section.setText(pcp.getFirst().getTitle());
            section.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

            Composite contents = UIUtils.createComposite(section, 1);
            section.setClient(contents);
            // Creates controls only, with no object passed in. Values are filled in afterwards by
            // loadSettings.
            pcp.getSecond().createControl(contents, null, handlerChangedListener);
        }

        return composite;
    }

    @Override
    public DBPDriver getDriver() {
        return this.dataSourceContainer.getDriver();
    }

    @Override
    public DBPDataSourceContainer getActiveDataSource() {
        return this.dataSourceContainer;
    }

    @Override
    public void updateButtons() {
    }

    @Override
    public boolean openDriverEditor() {
        return false;
    }

    @Override
    public boolean openSettingsPage(String pageName) {
        return false;
    }

    @Override
    public void testConnection() {
    }

    @Override
    public RCPProject getProject() {
        // Assumes the container's project is an RCPProject. Any other project type throws
        // ClassCastException.
        return (RCPProject) this.dataSourceContainer.getProject();
    }

    @Override
    public IWizard getWizard() {
        return null;
    }

    @Override
    public void firePropertyChange(Object source, String propertyName, Object oldValue, Object newValue) {

    }

    @Override
    public DBRRunnableContext getRunnableContext() {
        return null;
    }

    @Override
    public DBPDataSourceRegistry getDataSourceRegistry() {
        return this.dataSourceContainer.getRegistry();
    }

    @Override
    public boolean isNew() {
        return false;
    }

    @Override
    protected void okPressed() {
        // Shared credentials are not edited here, so OK just closes the dialog.
        if (dataSourceContainer.isSharedCredentials()) {
            super.okPressed();
        } else if (
            connectionPage.isComplete()
                && handlerConfigurators.stream()
                .allMatch(c -> c.getSecond().isComplete())
        ) {
            // Both the page and every configurator have to write their values into the container
            // and its handler configurations before persisting, because the persist calls store
            // the container's current state.
            connectionPage.saveSettings(this.dataSourceContainer);
            handlerConfigurators.forEach(c -> c.getSecond().saveSettings(c.getFirst()));

            DBPProject project = dataSourceContainer.getProject();
            // If persisting fails, the error is shown and the dialog stays open with the edited
            // values. Without secret storage the credentials are kept in the configuration.
            if (project.isUseSecretStorage()) {
                try {
                    dataSourceContainer.persistSecrets(
                        DBSSecretController.getProjectSecretController(dataSourceContainer.getProject())
                    );
                    super.okPressed();
                } catch (DBException e) {
                    DBWorkbench.getPlatformUI().showError(
                        TeamMessages.credentials_update_error_title,
                        TeamMessages.credentials_update_error_message,
                        e
                    );
                }
            } else {
                dataSourceContainer.persistConfiguration();
                super.okPressed();
            }
        } else {
            // When the page or any configurator is incomplete, a warning is shown, nothing is
            // saved and the dialog stays open.
            DBWorkbench.getPlatformUI().showWarningMessageBox(
                TeamMessages.edit_connection_credentials_incomplete_warning_title,
                TeamMessages.edit_connection_credentials_incomplete_warning_message
            );
        }
    }

    /**
     * Must run after open() has created the controls. It fills the auth panel from the container
     * and each section from its handler configuration. It then recomputes the shell bounds,
     * because the content size has changed.
     */
    void loadSettings() {
        connectionPage.loadSettings();
        handlerConfigurators.forEach(c -> c.getSecond().loadSettings(c.getFirst()));
        initializeBounds();
    }

    /**
     * Builds a fixed UI through uiBuilder. It loads, saves and resets nothing and always reports
     * complete, so it never changes the handler configuration and never blocks okPressed.
     */
    private static class PlaceholderPropertyConfigurator<OBJECT, SETTINGS>
        implements IObjectPropertyConfigurator<OBJECT, SETTINGS> {
        private final BiConsumer<Composite, OBJECT> uiBuilder;

        public PlaceholderPropertyConfigurator(BiConsumer<Composite, OBJECT> uiBuilder) {
            this.uiBuilder = uiBuilder;
        }

        @Override
        public void createControl(Composite parent, OBJECT object, Runnable propertyChangeListener) {
            uiBuilder.accept(parent, object);
        }

        @Override
        public void loadSettings(SETTINGS settings) {

        }

        @Override
        public void saveSettings(SETTINGS settings) {

        }

        @Override
        public void resetSettings(SETTINGS settings) {

        }

        @Override
        public boolean isComplete() {
            return true;
        }
    }
}
