// Stand-in for the host platform's site of connection settings pages: the connection being edited and its context.
package org.jkiss.dbeaver.ui;

import org.eclipse.jface.wizard.IWizard;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.app.DBPDataSourceRegistry;
import org.jkiss.dbeaver.model.connection.DBPDriver;
import org.jkiss.dbeaver.model.rcp.RCPProject;
import org.jkiss.dbeaver.model.runtime.DBRRunnableContext;

public interface IDataSourceConnectionEditorSite {

    DBRRunnableContext getRunnableContext();

    IWizard getWizard();

    RCPProject getProject();

    DBPDataSourceRegistry getDataSourceRegistry();

    boolean isNew();

    DBPDriver getDriver();

    DBPDataSourceContainer getActiveDataSource();

    void updateButtons();

    boolean openDriverEditor();

    boolean openSettingsPage(String pageName);

    void testConnection();

    void firePropertyChange(Object source, String propertyName, Object oldValue, Object newValue);
}
