// Stand-in for the host platform's resource manager: projects, resources and data sources kept on the server.
package org.jkiss.dbeaver.model.rm;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;

import java.util.List;

public interface RMController {

    @NotNull
    RMProject[] listAccessibleProjects() throws DBException;

    @Nullable
    RMProject getProject(@NotNull String projectId) throws DBException;

    @NotNull
    RMProject createProject(@NotNull String name, @Nullable String description) throws DBException;

    @NotNull
    RMResource[] listResources(@NotNull String projectId, @Nullable String folder) throws DBException;

    @NotNull
    String createResource(@NotNull String projectId, @NotNull String resourcePath, boolean isFolder) throws DBException;

    @NotNull
    String moveResource(@NotNull String projectId, @NotNull String oldResourcePath, @NotNull String newResourcePath) throws DBException;

    void deleteResource(@NotNull String projectId, @NotNull String resourcePath, boolean recursive) throws DBException;

    @NotNull
    String getResourceContents(@NotNull String projectId, @NotNull String resourcePath) throws DBException;

    @NotNull
    String setResourceContents(@NotNull String projectId, @NotNull String resourcePath, @NotNull String data, boolean forceOverwrite) throws DBException;

    @NotNull
    String setResourceProperty(@NotNull String projectId, @NotNull String resourcePath, @NotNull String propertyName, @Nullable Object propertyValue) throws DBException;

    @NotNull
    String getProjectsDataSources(@NotNull String projectId, @Nullable String[] dataSourceIds) throws DBException;

    void createProjectDataSources(@NotNull String projectId, @NotNull String configuration, @Nullable List<String> dataSourceIds) throws DBException;

    boolean updateProjectDataSources(@NotNull String projectId, @NotNull String configuration, @Nullable List<String> dataSourceIds) throws DBException;
}
