// Stand-in for the host platform's site of connection settings pages: the connection being edited and its context.
package org.jkiss.dbeaver.ui;

import org.eclipse.jface.wizard.IWizard;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.app.DBPDataSourceRegistry;
import org.jkiss.dbeaver.model.connection.DBPDriver;
import org.jkiss.dbeaver.model.rcp.RCPProject;
import org.jkiss.dbeaver.model.runtime.DBRRunnableContext;

public interface IDataSourceConnectionEditorSite {

    default DBRRunnableContext getRunnableContext() {
        return null;
    }

    default IWizard getWizard() {
        return null;
    }

    RCPProject getProject();

    DBPDataSourceRegistry getDataSourceRegistry();

    default boolean isNew() {
        return false;
    }

    DBPDriver getDriver();

    DBPDataSourceContainer getActiveDataSource();

    void updateButtons();

    default boolean openDriverEditor() {
        return false;
    }

    default boolean openSettingsPage(String pageName) {
        return false;
    }

    default void testConnection() {
    }

    default void firePropertyChange(Object source, String propertyName, Object oldValue, Object newValue) {
    }
}
