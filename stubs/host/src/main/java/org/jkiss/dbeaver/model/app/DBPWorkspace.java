// Stand-in for the host platform's workspace: the projects and the session of the user.
package org.jkiss.dbeaver.model.app;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.auth.SMAuthSpace;
import org.jkiss.dbeaver.model.auth.SMSession;
import org.jkiss.dbeaver.model.auth.SMSessionContext;

import java.nio.file.Path;
import java.util.List;

public interface DBPWorkspace extends SMAuthSpace {

    @NotNull
    IWorkspace getEclipseWorkspace();

    @NotNull
    Path getAbsolutePath();

    @NotNull
    Path getMetadataFolder();

    void initializeProjects() throws DBException;

    @NotNull
    List<? extends DBPProject> getProjects();

    @Nullable
    DBPProject getActiveProject();

    @Nullable
    DBPProject getProject(@NotNull IProject project);

    @Nullable
    DBPProject getProjectById(@NotNull String projectId);

    @NotNull
    DBPProject createProject(@NotNull String name, @Nullable String description) throws DBException;

    void addProjectListener(@NotNull DBPProjectListener listener);

    void removeProjectListener(@NotNull DBPProjectListener listener);

    @Nullable
    SMSession getWorkspaceSession();

    @NotNull
    SMSessionContext getAuthContext();

    boolean hasRealmPermission(@NotNull String permission);

    void dispose();
}
