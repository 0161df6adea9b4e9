// Stand-in for the host platform's secret controller: secret values by id, for the user and for subjects.
package org.jkiss.dbeaver.model.secret;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.auth.SMSession;
import org.jkiss.dbeaver.model.auth.SMSessionSecretKeeper;
import org.jkiss.dbeaver.model.impl.app.LocalSecretController;
import org.jkiss.dbeaver.runtime.DBWorkbench;

public interface DBSSecretController {

    long FEATURE_MANAGE_SHARED_CREDENTIALS = 8;

    @Nullable
    String getPrivateSecretValue(@NotNull String secretId) throws DBException;

    void setPrivateSecretValue(@NotNull String secretId, @Nullable String secretValue) throws DBException;

    void deleteObjectSecrets(@NotNull DBSSecretObject secretObject) throws DBException;

    @Nullable
    default String getSharedSecretValue(@NotNull String secretId) throws DBException {
        throw new DBException("Shared secrets are not supported by " + getClass().getSimpleName());
    }

    @Nullable
    default String getSubjectSecretValue(@NotNull String subjectId, @NotNull String secretId) throws DBException {
        throw new DBException("Subject secrets are not supported by " + getClass().getSimpleName());
    }

    default void setSubjectSecretValue(@NotNull String subjectId, @NotNull String secretId, @Nullable String secretValue) throws DBException {
        throw new DBException("Subject secrets are not supported by " + getClass().getSimpleName());
    }

    default void deleteSubjectSecrets(@NotNull String subjectId) throws DBException {
        throw new DBException("Subject secrets are not supported by " + getClass().getSimpleName());
    }

    default long getSupportedFeatures() {
        return 0;
    }

    @NotNull
    static DBSSecretController getGlobalSecretController() throws DBException {
        return getSessionSecretController(DBWorkbench.getPlatform().getWorkspace().getWorkspaceSession());
    }

    @NotNull
    static DBSSecretController getProjectSecretController(@NotNull DBPProject project) throws DBException {
        return getSessionSecretController(project.getWorkspaceSession());
    }

    @NotNull
    static DBSSecretController getSessionSecretController(@Nullable SMSession session) throws DBException {
        if (session instanceof SMSessionSecretKeeper keeper && keeper.getSecretController() != null) {
            return keeper.getSecretController();
        }
        DBSSecretController controller = DBUtils.getAdapter(DBSSecretController.class, session);
        return controller != null ? controller : LocalSecretController.INSTANCE;
    }
}
