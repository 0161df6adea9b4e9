// Stand-in for the host platform's store of the task configuration of projects.
package org.jkiss.dbeaver.model.task;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;

public interface DBTTaskController {

    @Nullable
    String loadTaskConfiguration(@NotNull String projectId) throws DBException;

    void saveTaskConfiguration(@NotNull String projectId, @NotNull String configuration) throws DBException;
}
