// Stand-in for the host platform's hook by which an application supplies its own controllers.
package org.jkiss.dbeaver.model.app;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.DBConfigurationController;
import org.jkiss.dbeaver.model.DBFileController;
import org.jkiss.dbeaver.model.task.DBTTaskController;

public interface DBPApplicationConfigurator {

    @NotNull
    DBConfigurationController createConfigurationController(@Nullable String pluginId);

    @NotNull
    DBFileController createFileController();

    @NotNull
    DBTTaskController createTaskController();
}
