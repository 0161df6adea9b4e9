// Stand-in for the host platform's tasks view: the active project's tasks, their run history and run logs.
package org.jkiss.dbeaver.ui.task;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.app.DBPWorkspace;
import org.jkiss.dbeaver.model.task.DBTTaskRun;
import org.jkiss.dbeaver.model.task.DBTTaskScheduleConfiguration;
import org.jkiss.dbeaver.registry.task.TaskImpl;
import org.jkiss.dbeaver.registry.task.TaskManagerImpl;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.utils.CommonUtils;

public class TasksView extends ViewPart {

    private static final Log log = Log.getLog(TasksView.class);

    private final Runnable tasksListener = () -> UIUtils.asyncExec(this::loadTasks);
    private TaskManagerImpl taskManager;
    private TableViewer taskViewer;
    private TableViewer runViewer;
    private Text logText;

    @Override
    public void createPartControl(Composite parent) {
        SashForm sash = new SashForm(parent, SWT.VERTICAL);
        taskViewer = createTable(sash);
        addColumn(taskViewer, "Task", 200, task -> ((TaskImpl) task).getName());
        addColumn(taskViewer, "Type", 100, task -> ((TaskImpl) task).getType().getName());
        addColumn(taskViewer, "Description", 300, task -> CommonUtils.notEmpty(((TaskImpl) task).getDescription()));

        SashForm runSash = new SashForm(sash, SWT.HORIZONTAL);
        runViewer = createTable(runSash);
        DateFormat timeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
        addColumn(runViewer, "Started", 160, run -> timeFormat.format(((DBTTaskRun) run).getStartTime()));
        addColumn(runViewer, "Duration", 80, run -> String.format("%.2f s", ((DBTTaskRun) run).getRunDuration() / 1000.0));
        addColumn(runViewer, "Result", 200, run -> ((DBTTaskRun) run).isRunSuccess() ? "Success" : ((DBTTaskRun) run).getErrorMessage());
        addColumn(runViewer, "Origin", 70, run -> getSelectedTask() != null && getSelectedTask().getRunLog((DBTTaskRun) run) == null ? "Server" : "Local");
        logText = new Text(runSash, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);

        taskViewer.addSelectionChangedListener(event -> loadRuns());
        runViewer.addSelectionChangedListener(event -> loadLog());
        createActions();
        loadTasks();
    }

    private static TableViewer createTable(Composite parent) {
        TableViewer viewer = new TableViewer(parent, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
        viewer.getTable().setHeaderVisible(true);
        viewer.getTable().setLinesVisible(true);
        viewer.setContentProvider(ArrayContentProvider.getInstance());
        return viewer;
    }

    private static void addColumn(TableViewer viewer, String title, int width, Function<Object, String> text) {
        TableViewerColumn column = new TableViewerColumn(viewer, SWT.LEFT);
        column.getColumn().setText(title);
        column.getColumn().setWidth(width);
        column.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                return text.apply(element);
            }
        });
    }

    private void createActions() {
        IToolBarManager toolBar = getViewSite().getActionBars().getToolBarManager();
        toolBar.add(new Action("Run") {
            @Override
            public void run() {
                TaskImpl task = getSelectedTask();
                if (task != null) {
                    taskManager.runTask(task);
                }
            }
        });
        toolBar.add(new Action("Schedule") {
            @Override
            public void run() {
                TaskImpl task = getSelectedTask();
                if (task != null) {
                    scheduleTask(task);
                }
            }
        });
        toolBar.add(new Action("Refresh") {
            @Override
            public void run() {
                TaskImpl task = getSelectedTask();
                TaskManagerImpl manager = taskManager;
                if (manager == null) {
                    loadTasks();
                    return;
                }
                runInBackground("Refresh tasks", () -> {
                    if (task != null) {
                        task.refreshRunStatistics();
                    }
                    manager.refresh();
                });
            }
        });
    }

    private void loadTasks() {
        if (taskViewer == null || taskViewer.getControl().isDisposed()) {
            return;
        }
        TaskManagerImpl manager = findTaskManager();
        if (manager != taskManager) {
            if (taskManager != null) {
                taskManager.removeTasksListener(tasksListener);
            }
            taskManager = manager;
            if (manager != null) {
                manager.addTasksListener(tasksListener);
            }
        }
        if (manager == null) {
            taskViewer.setInput(List.of());
            return;
        }
        setContentDescription(manager.getProject().getName());
        runInBackground("Load tasks", () -> {
            List<TaskImpl> tasks = manager.getAllTasks();
            UIUtils.asyncExec(() -> {
                if (!taskViewer.getControl().isDisposed()) {
                    TaskImpl selected = getSelectedTask();
                    taskViewer.setInput(tasks);
                    tasks.stream().filter(task -> selected != null && task.getId().equals(selected.getId())).findFirst()
                        .ifPresent(task -> taskViewer.setSelection(new StructuredSelection(task)));
                    loadRuns();
                }
            });
        });
    }

    private void loadRuns() {
        TaskImpl task = getSelectedTask();
        logText.setText("");
        if (task == null) {
            runViewer.setInput(List.of());
            return;
        }
        runInBackground("Load task runs", () -> {
            List<DBTTaskRun> runs = task.getRunStatistics();
            UIUtils.asyncExec(() -> {
                if (!runViewer.getControl().isDisposed() && task == getSelectedTask()) {
                    runViewer.setInput(runs);
                }
            });
        });
    }

    private void loadLog() {
        TaskImpl task = getSelectedTask();
        Object run = runViewer.getStructuredSelection().getFirstElement();
        if (task == null || !(run instanceof DBTTaskRun taskRun)) {
            logText.setText("");
            return;
        }
        runInBackground("Read task run log", () -> {
            String text;
            try (InputStream stream = task.getRunLogInputStream(taskRun)) {
                text = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            } catch (Exception e) {
                text = "Can't read the log: " + e.getMessage();
            }
            String logContent = text;
            UIUtils.asyncExec(() -> {
                if (!logText.isDisposed() && runViewer.getStructuredSelection().getFirstElement() == run) {
                    logText.setText(logContent);
                }
            });
        });
    }

    private void scheduleTask(TaskImpl task) {
        DBTTaskScheduleConfiguration configuration = new DBTTaskScheduleConfiguration();
        if (task.getProperties().get(TaskImpl.PROP_SCHEDULE) instanceof Map<?, ?> stored) {
            stored.forEach((key, value) -> configuration.properties.put(String.valueOf(key), value));
        }
        if (new TaskScheduleDialog(getSite().getShell(), task, configuration).open() != Window.OK) {
            return;
        }
        Map<String, Object> properties = task.getProperties();
        properties.put(TaskImpl.PROP_SCHEDULE, new LinkedHashMap<>(configuration.properties));
        task.setProperties(properties);
        TaskManagerImpl manager = taskManager;
        runInBackground("Save task schedule", () -> {
            try {
                manager.saveConfiguration();
            } catch (Exception e) {
                UIUtils.asyncExec(() -> DBWorkbench.getPlatformUI().showError("Schedule", "Error saving the schedule of task '" + task.getName() + "'", e));
            }
        });
    }

    private TaskImpl getSelectedTask() {
        IStructuredSelection selection = taskViewer.getStructuredSelection();
        return selection.getFirstElement() instanceof TaskImpl task ? task : null;
    }

    private static TaskManagerImpl findTaskManager() {
        try {
            DBPWorkspace workspace = DBWorkbench.getPlatform().getWorkspace();
            DBPProject project = workspace.getActiveProject();
            if (project == null && !workspace.getProjects().isEmpty()) {
                project = workspace.getProjects().getFirst();
            }
            return project == null ? null : project.getTaskManager();
        } catch (IllegalStateException e) {
            log.debug("The platform is not ready: " + e.getMessage());
            return null;
        }
    }

    private static void runInBackground(String name, Runnable runnable) {
        Job job = new Job(name) {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                runnable.run();
                return Status.OK_STATUS;
            }
        };
        job.setSystem(true);
        job.schedule();
    }

    @Override
    public void setFocus() {
        taskViewer.getControl().setFocus();
    }

    @Override
    public void dispose() {
        if (taskManager != null) {
            taskManager.removeTasksListener(tasksListener);
        }
        super.dispose();
    }
}
