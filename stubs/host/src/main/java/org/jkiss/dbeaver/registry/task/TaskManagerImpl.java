// Stand-in for the host platform's task manager of a project: loads the tasks through the application's task controller and runs them.
package org.jkiss.dbeaver.registry.task;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.app.DBPApplicationConfigurator;
import org.jkiss.dbeaver.model.impl.app.BaseProjectImpl;
import org.jkiss.dbeaver.model.task.DBTTask;
import org.jkiss.dbeaver.model.task.DBTTaskController;
import org.jkiss.dbeaver.model.task.DBTTaskType;
import org.jkiss.dbeaver.runtime.DBWorkbench;

public class TaskManagerImpl {

    private static final Log log = Log.getLog(TaskManagerImpl.class);
    private static final long WATCH_PERIOD_MS = 200;
    private static final ScheduledExecutorService WATCHDOG = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "Task run watchdog");
        thread.setDaemon(true);
        return thread;
    });

    private static class TaskConfig {
        String id;
        String type;
        String label;
        String description;
        String folder;
        Date createTime;
        Date updateTime;
        Map<String, Object> properties;
    }

    private final BaseProjectImpl project;
    private final Path statisticsFolder;
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    private List<TaskImpl> tasks;

    public TaskManagerImpl(BaseProjectImpl project, Path statisticsFolder) {
        this.project = project;
        this.statisticsFolder = statisticsFolder;
    }

    @NotNull
    public BaseProjectImpl getProject() {
        return project;
    }

    @NotNull
    public synchronized List<TaskImpl> getAllTasks() {
        if (tasks == null) {
            tasks = new ArrayList<>();
            try {
                Map<String, TaskFolderImpl> folders = new HashMap<>();
                for (TaskConfig config : readConfiguration()) {
                    DBTTaskType type = DBTTaskType.getById(config.type);
                    if (type == null) {
                        log.warn("Task '" + config.id + "' of unknown type '" + config.type + "' skipped");
                        continue;
                    }
                    TaskFolderImpl folder = config.folder == null ? null
                        : folders.computeIfAbsent(config.folder, name -> new TaskFolderImpl(project, name));
                    TaskImpl task = createTask(type, config.id, config.label, config.description, config.createTime,
                        config.updateTime, folder, config.properties != null ? config.properties : new LinkedHashMap<>());
                    task.setStatisticsFolder(statisticsFolder.resolve(config.id));
                    tasks.add(task);
                }
            } catch (DBException e) {
                log.error("Error loading tasks of project " + project.getName(), e);
            }
        }
        return new ArrayList<>(tasks);
    }

    @Nullable
    public TaskImpl getTaskById(@NotNull String id) {
        return getAllTasks().stream().filter(task -> task.getId().equals(id)).findFirst().orElse(null);
    }

    public void updateTaskConfiguration(@NotNull DBTTask task) throws DBException {
        TaskConfig config = Arrays.stream(readConfiguration())
            .filter(c -> task.getId().equals(c.id)).findFirst().orElse(null);
        TaskImpl taskImpl = (TaskImpl) task;
        if (config == null) {
            synchronized (this) {
                if (tasks != null) {
                    tasks.remove(taskImpl);
                }
            }
        } else {
            taskImpl.update(config.label, config.description, config.updateTime, config.properties);
            taskImpl.refreshRunStatistics();
        }
        fireTasksChanged();
    }

    public void saveConfiguration() throws DBException {
        List<TaskConfig> configs = new ArrayList<>();
        for (TaskImpl task : getAllTasks()) {
            TaskConfig config = new TaskConfig();
            config.id = task.getId();
            config.type = task.getType().getId();
            config.label = task.getName();
            config.description = task.getDescription();
            config.folder = task.getFolder() == null ? null : task.getFolder().getName();
            config.createTime = task.getCreateTime();
            config.updateTime = task.getUpdateTime();
            config.properties = task.getProperties();
            configs.add(config);
        }
        getController().saveTaskConfiguration(project.getId(), TaskImpl.GSON.toJson(configs));
        fireTasksChanged();
    }

    public void refresh() {
        synchronized (this) {
            tasks = null;
        }
        fireTasksChanged();
    }

    @NotNull
    public TaskRunJob runTask(@NotNull TaskImpl task) {
        TaskRunJob job = new TaskRunJob(task);
        ScheduledFuture<?> watch = WATCHDOG.scheduleWithFixedDelay(() -> {
            if (job.getState() == Job.RUNNING) {
                cancelJobIfNeeded(job);
            }
        }, WATCH_PERIOD_MS, WATCH_PERIOD_MS, TimeUnit.MILLISECONDS);
        job.addJobChangeListener(new JobChangeAdapter() {
            @Override
            public void done(IJobChangeEvent event) {
                watch.cancel(false);
                fireTasksChanged();
            }
        });
        job.schedule();
        return job;
    }

    public void addTasksListener(@NotNull Runnable listener) {
        listeners.add(listener);
    }

    public void removeTasksListener(@NotNull Runnable listener) {
        listeners.remove(listener);
    }

    protected TaskImpl createTask(DBTTaskType taskType, String id, String label, String description, Date createTime,
        Date updateTime, TaskFolderImpl taskFolder, Map<String, Object> properties) {
        TaskImpl task = new TaskImpl(project, taskType, id, label, description, createTime, updateTime, taskFolder);
        task.setProperties(properties);
        return task;
    }

    protected void cancelJobIfNeeded(TaskRunJob job) {
    }

    private void fireTasksChanged() {
        listeners.forEach(Runnable::run);
    }

    private TaskConfig[] readConfiguration() throws DBException {
        String configuration = getController().loadTaskConfiguration(project.getId());
        TaskConfig[] configs = configuration == null ? null : TaskImpl.GSON.fromJson(configuration, TaskConfig[].class);
        return configs != null ? configs : new TaskConfig[0];
    }

    private DBTTaskController getController() throws DBException {
        if (DBWorkbench.getPlatform().getApplication() instanceof DBPApplicationConfigurator configurator) {
            return configurator.createTaskController();
        }
        throw new DBException("The application keeps no tasks");
    }
}
