// Stand-in for the host platform's connection: a configured data source of a project.
package org.jkiss.dbeaver.model;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.app.DBPDataSourceRegistry;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.connection.DBPDriver;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.secret.DBSSecretController;

public interface DBPDataSourceContainer extends DBPObject {

    @NotNull
    String getId();

    String getName();

    @Nullable
    String getDescription();

    DBPProject getProject();

    DBPDataSourceRegistry getRegistry();

    DBPDriver getDriver();

    DBPConnectionConfiguration getConnectionConfiguration();

    boolean isSavePassword();

    void setSavePassword(boolean savePassword);

    boolean isSharedCredentials();

    void setSharedCredentials(boolean sharedCredentials);

    boolean isConnected();

    boolean connect(DBRProgressMonitor monitor) throws DBException;

    boolean disconnect(DBRProgressMonitor monitor) throws DBException;

    boolean persistConfiguration();

    void resolveSecrets(DBSSecretController secretController) throws DBException;

    void persistSecrets(DBSSecretController secretController) throws DBException;

    void resetPassword();

    void resetAllSecrets();
}
