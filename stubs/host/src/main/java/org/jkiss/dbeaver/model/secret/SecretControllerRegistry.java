// Stand-in for the host platform's registry of secret controllers known by name.
package org.jkiss.dbeaver.model.secret;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.auth.SMCredentialsProvider;
import org.jkiss.dbeaver.model.auth.SMSessionContext;
import org.jkiss.dbeaver.model.impl.app.LocalSecretController;

import java.util.Map;

public class SecretControllerRegistry {

    private static final SecretControllerRegistry INSTANCE = new SecretControllerRegistry();

    private final Map<String, DBSSecretController> controllers = Map.of("local", LocalSecretController.INSTANCE);

    public static SecretControllerRegistry getInstance() {
        return INSTANCE;
    }

    @NotNull
    public DBSSecretController getAuthorizedSecretController(
        @NotNull String id,
        @Nullable SMCredentialsProvider credentialsProvider,
        @Nullable SMSessionContext authContext
    ) throws DBException {
        DBSSecretController controller = controllers.get(id);
        if (controller == null) {
            throw new DBException("Secret controller '" + id + "' not found");
        }
        return controller;
    }
}
