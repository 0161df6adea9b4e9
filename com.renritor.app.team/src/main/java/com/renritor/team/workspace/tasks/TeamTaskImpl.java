/*
 * Extends the local task so that its runs also include runs recorded on the server, which arrive
 * as TMTaskRun objects. Loading statistics merges local and server runs sorted by start time.
 * Flushing writes back only the local runs, so server runs are never saved to the local
 * statistics. Logs of server runs are streamed through the owning manager's remote client, and a
 * statistics refresh first re-fetches this task's server runs into the manager's cache.
 */
package com.renritor.team.workspace.tasks;

import com.renritor.remote.model.tm.TMTaskRun;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.task.DBTTaskFolder;
import org.jkiss.dbeaver.model.task.DBTTaskRun;
import org.jkiss.dbeaver.model.task.DBTTaskType;
import org.jkiss.dbeaver.registry.task.TaskImpl;

public class TeamTaskImpl extends TaskImpl {
    private static final Log log = Log.getLog(TeamTaskImpl.class);

    /**
     * Owning manager. It supplies both the cached server runs and the remote client used to read
     * their logs.
     */
    private final TeamTaskManagerImpl taskManager;

    public TeamTaskImpl(DBPProject project, DBTTaskType type, String id, String label,
        String description, Date createTime, Date updateTime, DBTTaskFolder folder, TeamTaskManagerImpl taskManager) {
        super(project, type, id, label, description, createTime, updateTime, folder);
        this.taskManager = taskManager;
    }

    @Override
    public Path getRunLog(DBTTaskRun run) {
        if (run instanceof TMTaskRun) {
            // Remote runs have no local log file
            return null;
        }
        return super.getRunLog(run);
    }

    @Override
    public InputStream getRunLogInputStream(DBTTaskRun run) throws DBException, IOException {
        if (run instanceof TMTaskRun) {
            // The log stream comes from the server, addressed by the project id, task id and run
            // id.
            return taskManager.getClient().readTaskRunLogs(getProject().getId(), getId(), run.getId());
        }
        return super.getRunLogInputStream(run);
    }

    @Override
    public void refreshRunStatistics() {
        // Server runs are re-fetched before the base refresh, so any run list built afterwards
        // reflects the current server state.
        taskManager.invalidateTaskRuns(getId());
        super.refreshRunStatistics();
    }

    @Override
    protected List<? extends DBTTaskRun> loadRunStatistics() {
        // The local runs are copied into a mutable list so the server runs can be appended to
        // them.
        List<DBTTaskRun> runs = new ArrayList<>(super.loadRunStatistics());
        runs.addAll(Arrays.asList(taskManager.getTaskRuns(this)));
        // Sorted ascending by start time, so a server run that started before a local run is
        // listed first.
        runs.sort(Comparator.comparing(DBTTaskRun::getStartTime));
        return runs;
    }

    @Override
    protected void flushRunStatistics(List<? extends DBTTaskRun> runs) {
        // The list is copied first so that removeIf does not change the caller's list.
        runs = new ArrayList<>(runs);
        // Remove remote runs and flush the rest
        runs.removeIf(run -> run instanceof TMTaskRun);
        super.flushRunStatistics(runs);
    }
}
