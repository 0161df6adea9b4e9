/*
 * Task manager for team projects. It builds TeamTaskImpl tasks and keeps a cache of server-side
 * task runs keyed by task id. The cache is filled lazily on first request with one call for all
 * runs of the project, then served per task. Invalidating a task replaces only that task's entry,
 * using a per-task fetch. Remote failures are logged and become empty run arrays instead of
 * exceptions. A running job is cancelled only when its task has a positive maximum execution time
 * and the job has run longer than it.
 */
package com.renritor.team.workspace.tasks;

import com.renritor.remote.model.tm.TMTaskInfoService;
import com.renritor.remote.model.tm.TMTaskRun;
import com.renritor.remote.model.tm.TMTaskRuns;
import com.renritor.remote.workspace.DesktopWorkspaceRemote;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.impl.app.BaseProjectImpl;
import org.jkiss.dbeaver.model.task.DBTTaskRun;
import org.jkiss.dbeaver.model.task.DBTTaskType;
import org.jkiss.dbeaver.registry.task.TaskFolderImpl;
import org.jkiss.dbeaver.registry.task.TaskImpl;
import org.jkiss.dbeaver.registry.task.TaskManagerImpl;
import org.jkiss.dbeaver.registry.task.TaskRunJob;

public class TeamTaskManagerImpl extends TaskManagerImpl {
    private static final Log log = Log.getLog(TeamTaskManagerImpl.class);

    /**
     * Null until first loaded. It is volatile so that the double-checked load in getTaskRuns
     * publishes the map to other threads, and every later read or write of it happens under this
     * manager's monitor.
     */
    private volatile Map<String, TMTaskRun[]> runs;

    public TeamTaskManagerImpl(BaseProjectImpl projectMetadata, Path statisticsFolder) {
        super(projectMetadata, statisticsFolder);
    }

    @Override
    protected TaskImpl createTask(DBTTaskType taskType, String id, String label, String description, Date createTime, Date updateTime, TaskFolderImpl taskFolder, Map<String, Object> properties) {
        // Passing this manager lets each task reach the run cache and the remote client.
        TaskImpl task = new TeamTaskImpl(getProject(), taskType, id, label, description, createTime, updateTime, taskFolder, this);
        task.setProperties(properties);
        return task;
    }

    @Override
    protected void cancelJobIfNeeded(TaskRunJob job) {
        // Cancel only when a positive max execution time has been exceeded
        Duration elapsedTime = job.getElapsedTime();
        Duration maxExecutionTime = job.getTask().getMaxExecutionTime();
        // A zero or negative maximum means no limit. With a 60 s maximum, 61 s elapsed cancels the
        // job, while exactly 60 s does not.
        if (maxExecutionTime.isPositive() && elapsedTime.compareTo(maxExecutionTime) > 0) {
            job.cancelByTimeout();
        }
    }

    protected DBTTaskRun[] getTaskRuns(TeamTaskImpl task) {
        if (runs == null) {
            synchronized (this) {
                if (runs == null) {
                    try {
                        // A single project-wide fetch maps each task id to its array of runs.
                        runs = Arrays.stream(getClient().getAllTaskRuns(getProject().getId()))
                            .collect(Collectors.toMap(TMTaskRuns::getTaskId, TMTaskRuns::getRuns));
                    } catch (DBException e) {
                        log.error("Error retrieving task runs from remote for project " + getProject().getId(), e);
                        // On failure an empty map is cached, so later calls do not retry the
                        // project-wide fetch and every task gets an empty array.
                        runs = new HashMap<>();
                    }
                }
            }
        }
        synchronized (this) {
            // A task the server has no runs for gets an empty array stored for it, so repeated
            // lookups return the same cached array.
            return runs.computeIfAbsent(task.getId(), x -> new TMTaskRun[0]);
        }
    }

    protected void invalidateTaskRuns(String taskId) {
        synchronized (this) {
            if (runs == null) {
                // Nothing cached yet; runs are loaded on the next access
                return;
            }
            // The old entry is removed before the fetch, so if the fetch fails the task ends up
            // with an empty array rather than stale runs.
            runs.remove(taskId);

            TMTaskRun[] taskRuns;
            try {
                taskRuns = getClient().getAllTaskRuns(getProject().getId(), taskId);
            } catch (DBException e) {
                log.error("Error retrieving task runs from remote for project " + getProject().getId() + " task '" + taskId, e);
                taskRuns = new TMTaskRun[0];
            }
            runs.put(taskId, taskRuns);
        }
    }

    protected TMTaskInfoService getClient() {
        // Expects the project's workspace to be a DesktopWorkspaceRemote; any other workspace type
        // fails with ClassCastException. A missing task info service fails with
        // NullPointerException carrying the given message.
        DesktopWorkspaceRemote workspace = (DesktopWorkspaceRemote) getProject().getWorkspace();
        return Objects.requireNonNull(workspace.getTaskInfoService(), "Task info client not found");
    }

}
