// Stand-in for the host platform's project of the workspace.
package org.jkiss.dbeaver.model.app;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.DBPObject;
import org.jkiss.dbeaver.model.auth.SMSession;
import org.jkiss.dbeaver.model.navigator.DBNModel;
import org.jkiss.dbeaver.registry.task.TaskManagerImpl;

import java.nio.file.Path;

public interface DBPProject extends DBPObject {

    String METADATA_FOLDER = ".dbeaver";

    @NotNull
    DBPWorkspace getWorkspace();

    @NotNull
    String getId();

    @NotNull
    String getName();

    @NotNull
    Path getAbsolutePath();

    @NotNull
    Path getMetadataFolder(boolean create);

    boolean isOpen();

    void ensureOpen();

    boolean isPrivateProject();

    boolean isUseSecretStorage();

    @NotNull
    DBPDataSourceRegistry getDataSourceRegistry();

    @NotNull
    TaskManagerImpl getTaskManager();

    @Nullable
    DBNModel getNavigatorModel();

    @Nullable
    SMSession getWorkspaceSession();

    @Nullable
    Object getResourceProperty(@NotNull String resourcePath, @NotNull String propName);

    void setResourceProperty(@NotNull String resourcePath, @NotNull String propName, @Nullable Object propValue);

    void dispose();
}
