// Stand-in for the host platform's folder of a project's tasks.
package org.jkiss.dbeaver.registry.task;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.task.DBTTaskFolder;

public class TaskFolderImpl implements DBTTaskFolder {

    private final DBPProject project;
    private final String name;

    public TaskFolderImpl(@NotNull DBPProject project, @NotNull String name) {
        this.project = project;
        this.name = name;
    }

    @NotNull
    public DBPProject getProject() {
        return project;
    }

    @NotNull
    @Override
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
