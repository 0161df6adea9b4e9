// Stand-in for the host platform's keeper of configuration files.
package org.jkiss.dbeaver.model;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;

public interface DBConfigurationController {

    @Nullable
    String loadConfigurationFile(@NotNull String filePath) throws DBException;

    void saveConfigurationFile(@NotNull String filePath, @NotNull String data) throws DBException;
}
