// Stand-in for the host platform's security manager controller of the signed-in user.
package org.jkiss.dbeaver.model.security;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.auth.SMObjectType;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface SMController {

    SMTokens refreshSession(@NotNull String refreshToken) throws DBException;

    void logout() throws DBException;

    @NotNull
    List<SMObjectSettings> getObjectSettings(
        @NotNull String projectId,
        @NotNull SMObjectType objectType,
        @NotNull String objectId,
        @Nullable String[] settingIds
    ) throws DBException;

    void setObjectSettings(
        @NotNull String projectId,
        @NotNull SMObjectType objectType,
        @NotNull String objectId,
        @NotNull Map<String, String> settings
    ) throws DBException;

    void deleteObjectSettings(
        @NotNull String projectId,
        @NotNull SMObjectType objectType,
        @NotNull String objectId,
        @NotNull Set<String> settingIds
    ) throws DBException;
}
