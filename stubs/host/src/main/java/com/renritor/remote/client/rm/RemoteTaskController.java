// Stand-in for the maker's task controller client: the task configuration of projects over the Team server's "tm.*" calls.
package com.renritor.remote.client.rm;

import com.renritor.remote.client.AbstractRemoteClient;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.task.DBTTaskController;

public class RemoteTaskController extends AbstractRemoteClient implements DBTTaskController {

    public RemoteTaskController(@NotNull RMClientConfiguration configuration) {
        super(configuration.getApiUrl(), configuration.getCredentialsProvider());
    }

    @Nullable
    @Override
    public String loadTaskConfiguration(@NotNull String projectId) throws DBException {
        return call("tm.loadTaskConfiguration", String.class, projectId);
    }

    @Override
    public void saveTaskConfiguration(@NotNull String projectId, @NotNull String configuration) throws DBException {
        call("tm.saveTaskConfiguration", Void.class, projectId, configuration);
    }
}
