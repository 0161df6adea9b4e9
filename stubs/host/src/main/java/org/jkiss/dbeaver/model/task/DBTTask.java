// Stand-in for the host platform's task: a saved piece of work of a project that can be run.
package org.jkiss.dbeaver.model.task;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.app.DBPProject;

public interface DBTTask {

    @NotNull
    String getId();

    @NotNull
    String getName();

    @NotNull
    DBPProject getProject();

    @NotNull
    DBTTaskType getType();
}
