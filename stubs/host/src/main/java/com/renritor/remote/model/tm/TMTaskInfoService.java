// Stand-in for the maker's task manager client: the server's runs of a project's tasks and their logs.
package com.renritor.remote.model.tm;

import com.renritor.remote.client.AbstractRemoteClient;
import com.renritor.remote.client.rm.RMClientConfiguration;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;

public class TMTaskInfoService extends AbstractRemoteClient {

    public TMTaskInfoService(@NotNull RMClientConfiguration configuration) {
        super(configuration.getApiUrl(), configuration.getCredentialsProvider());
    }

    @NotNull
    public TMTaskRuns[] getAllTaskRuns(@NotNull String projectId) throws DBException {
        TMTaskRuns[] runs = call("tm.getAllTaskRuns", TMTaskRuns[].class, projectId);
        return runs != null ? runs : new TMTaskRuns[0];
    }

    @NotNull
    public TMTaskRun[] getAllTaskRuns(@NotNull String projectId, @NotNull String taskId) throws DBException {
        TMTaskRun[] runs = call("tm.getAllTaskRuns", TMTaskRun[].class, projectId, taskId);
        return runs != null ? runs : new TMTaskRun[0];
    }

    @NotNull
    public InputStream readTaskRunLogs(@NotNull String projectId, @NotNull String taskId, @NotNull String runId) throws DBException {
        String log = call("tm.readTaskRunLogs", String.class, projectId, taskId, runId);
        return new ByteArrayInputStream((log != null ? log : "").getBytes(StandardCharsets.UTF_8));
    }
}
