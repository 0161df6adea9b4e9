// Stand-in for the host platform's connection settings page with the authentication panel.
package org.jkiss.dbeaver.ui.dialogs.connection;

import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.registry.configurator.DBPConnectionEditIntention;
import org.jkiss.dbeaver.ui.IDataSourceConnectionEditorSite;
import org.jkiss.dbeaver.ui.UIUtils;

public class ConnectionPageWithAuth extends DialogPage {

    private IDataSourceConnectionEditorSite site;
    private AuthModelSelector authModelSelector;

    public void setSite(@NotNull IDataSourceConnectionEditorSite site) {
        this.site = site;
    }

    @Override
    public void createControl(Composite parent) {
        Composite composite = UIUtils.createComposite(parent, 1);
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));
        createAuthPanel(composite, 1);
        setControl(composite);
    }

    protected void createAuthPanel(@NotNull Composite parent, int hSpan) {
        authModelSelector = new AuthModelSelector(parent, site.getActiveDataSource(), getIntention(), site::updateButtons);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = hSpan;
        authModelSelector.setLayoutData(gd);
    }

    @Nullable
    protected Composite getAuthPanelComposite() {
        return authModelSelector;
    }

    @NotNull
    protected DBPConnectionEditIntention getIntention() {
        return DBPConnectionEditIntention.DEFAULT;
    }

    public void loadSettings() {
        if (authModelSelector != null && site.getActiveDataSource() != null) {
            authModelSelector.loadSettings(site.getActiveDataSource());
        }
    }

    public void saveSettings(@NotNull DBPDataSourceContainer dataSource) {
        if (authModelSelector != null) {
            authModelSelector.saveSettings(dataSource);
        }
    }

    public boolean isComplete() {
        return authModelSelector == null || authModelSelector.isComplete();
    }
}
