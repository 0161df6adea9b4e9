// Stand-in for the maker's resource manager client: RMController over the Team server's "rm.*" calls.
package com.renritor.remote.client.rm;

import com.renritor.remote.client.AbstractRemoteClient;
import com.renritor.remote.model.dc.DCAppConfiguration;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.rm.RMController;
import org.jkiss.dbeaver.model.rm.RMProject;
import org.jkiss.dbeaver.model.rm.RMResource;

import java.util.List;

public class RemoteResourceController extends AbstractRemoteClient implements RMController {

    public RemoteResourceController(@NotNull RMClientConfiguration configuration) {
        super(configuration.getApiUrl(), configuration.getCredentialsProvider());
    }

    @NotNull
    @Override
    public RMProject[] listAccessibleProjects() throws DBException {
        return call("rm.listAccessibleProjects", RMProject[].class);
    }

    @Nullable
    @Override
    public RMProject getProject(@NotNull String projectId) throws DBException {
        return call("rm.getProject", RMProject.class, projectId);
    }

    @NotNull
    @Override
    public RMProject createProject(@NotNull String name, @Nullable String description) throws DBException {
        return call("rm.createProject", RMProject.class, name, description);
    }

    @NotNull
    @Override
    public RMResource[] listResources(@NotNull String projectId, @Nullable String folder) throws DBException {
        return call("rm.listResources", RMResource[].class, projectId, folder);
    }

    @NotNull
    @Override
    public String createResource(@NotNull String projectId, @NotNull String resourcePath, boolean isFolder) throws DBException {
        return call("rm.createResource", String.class, projectId, resourcePath, isFolder);
    }

    @NotNull
    @Override
    public String moveResource(@NotNull String projectId, @NotNull String oldResourcePath, @NotNull String newResourcePath) throws DBException {
        return call("rm.moveResource", String.class, projectId, oldResourcePath, newResourcePath);
    }

    @Override
    public void deleteResource(@NotNull String projectId, @NotNull String resourcePath, boolean recursive) throws DBException {
        call("rm.deleteResource", Void.class, projectId, resourcePath, recursive);
    }

    @NotNull
    @Override
    public String getResourceContents(@NotNull String projectId, @NotNull String resourcePath) throws DBException {
        return call("rm.getResourceContents", String.class, projectId, resourcePath);
    }

    @NotNull
    @Override
    public String setResourceContents(@NotNull String projectId, @NotNull String resourcePath, @NotNull String data, boolean forceOverwrite) throws DBException {
        return call("rm.setResourceContents", String.class, projectId, resourcePath, data, forceOverwrite);
    }

    @NotNull
    @Override
    public String setResourceProperty(@NotNull String projectId, @NotNull String resourcePath, @NotNull String propertyName, @Nullable Object propertyValue) throws DBException {
        return call("rm.setResourceProperty", String.class, projectId, resourcePath, propertyName, propertyValue);
    }

    @NotNull
    @Override
    public String getProjectsDataSources(@NotNull String projectId, @Nullable String[] dataSourceIds) throws DBException {
        return call("rm.getProjectsDataSources", String.class, projectId, dataSourceIds);
    }

    @Override
    public void createProjectDataSources(@NotNull String projectId, @NotNull String configuration, @Nullable List<String> dataSourceIds) throws DBException {
        call("rm.createProjectDataSources", Void.class, projectId, configuration, dataSourceIds);
    }

    @Override
    public boolean updateProjectDataSources(@NotNull String projectId, @NotNull String configuration, @Nullable List<String> dataSourceIds) throws DBException {
        return Boolean.TRUE.equals(call("rm.updateProjectDataSources", Boolean.class, projectId, configuration, dataSourceIds));
    }

    @NotNull
    public DCAppConfiguration getAppConfiguration() throws DBException {
        return call("rm.getAppConfiguration", DCAppConfiguration.class);
    }
}
