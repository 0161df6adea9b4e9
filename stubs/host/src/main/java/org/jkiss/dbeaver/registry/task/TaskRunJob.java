// Stand-in for the host platform's job that runs a task and records the run in the task's statistics.
package org.jkiss.dbeaver.registry.task;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.model.task.DBTTaskRun;
import org.jkiss.dbeaver.model.task.DBTTaskType;
import org.jkiss.dbeaver.registry.DataSourceDescriptor;
import org.jkiss.utils.CommonUtils;

public class TaskRunJob extends Job {

    private static final Log log = Log.getLog(TaskRunJob.class);
    private static final int MAX_LOGGED_ROWS = 100;

    private final TaskImpl task;
    private volatile long startTime;
    private volatile boolean timedOut;
    private volatile Statement statement;

    public TaskRunJob(@NotNull TaskImpl task) {
        super("Run task '" + task.getName() + "'");
        this.task = task;
        setUser(true);
    }

    @NotNull
    public TaskImpl getTask() {
        return task;
    }

    @NotNull
    public Duration getElapsedTime() {
        long start = startTime;
        return start == 0 ? Duration.ZERO : Duration.ofMillis(System.currentTimeMillis() - start);
    }

    public void cancelByTimeout() {
        timedOut = true;
        cancel();
    }

    @Override
    protected void canceling() {
        Statement current = statement;
        if (current != null) {
            try {
                current.cancel();
            } catch (SQLException e) {
                log.debug("Error cancelling statement of task '" + task.getName() + "'", e);
            }
        }
    }

    @Override
    protected IStatus run(IProgressMonitor monitor) {
        startTime = System.currentTimeMillis();
        String runId = UUID.randomUUID().toString();
        Path logFile = task.getRunLog(new DBTTaskRun(runId, new Date(startTime), 0, null));
        String error = null;
        try {
            Files.createDirectories(logFile.getParent());
            try (PrintStream out = new PrintStream(Files.newOutputStream(logFile), true, StandardCharsets.UTF_8)) {
                out.println("Task '" + task.getName() + "' started at " + new Date(startTime));
                try {
                    executeScript(monitor, out);
                    out.println("Task finished");
                } catch (Exception e) {
                    error = timedOut
                        ? "Cancelled: the maximum execution time of " + task.getMaxExecutionTime().toSeconds() + " s is exceeded"
                        : CommonUtils.notEmpty(e.getMessage());
                    out.println("Error: " + error);
                }
            }
        } catch (IOException e) {
            error = "Error writing the run log: " + e.getMessage();
        }
        task.addRun(new DBTTaskRun(runId, new Date(startTime), System.currentTimeMillis() - startTime, error));
        return monitor.isCanceled() ? Status.CANCEL_STATUS : Status.OK_STATUS;
    }

    private void executeScript(IProgressMonitor monitor, PrintStream out) throws Exception {
        // This stub runs only SQL script tasks and fails every other type with an error, while the
        // host platform runs tasks of any type.
        if (task.getType() != DBTTaskType.SQL_SCRIPT) {
            throw new DBException("Task type " + task.getType().getName() + " can't be run here");
        }
        Object dataSourceId = task.getProperties().get(DBTTaskType.PROP_DATA_SOURCE);
        DBPDataSourceContainer container = dataSourceId == null ? null
            : task.getProject().getDataSourceRegistry().getDataSource(dataSourceId.toString());
        if (container == null) {
            throw new DBException("Connection '" + dataSourceId + "' not found in project " + task.getProject().getName());
        }
        if (!(container instanceof DataSourceDescriptor descriptor)) {
            throw new DBException("Connection '" + container.getName() + "' can't run SQL");
        }
        out.println("Connection: " + container.getName());
        boolean connected = descriptor.connect(new VoidProgressMonitor());
        try {
            Connection connection = descriptor.getJdbcConnection();
            if (connection == null) {
                throw new DBException("Connection '" + container.getName() + "' is closed");
            }
            for (String query : splitScript(CommonUtils.notEmpty((String) task.getProperties().get(DBTTaskType.PROP_SCRIPT)))) {
                if (monitor.isCanceled()) {
                    throw new DBException("Cancelled");
                }
                out.println("> " + query);
                try (Statement stmt = connection.createStatement()) {
                    statement = stmt;
                    if (stmt.execute(query)) {
                        logResults(stmt.getResultSet(), out);
                    } else {
                        out.println(stmt.getUpdateCount() + " row(s) updated");
                    }
                } finally {
                    statement = null;
                }
            }
        } finally {
            if (connected) {
                descriptor.disconnect(new VoidProgressMonitor());
            }
        }
    }

    private static void logResults(ResultSet resultSet, PrintStream out) throws SQLException {
        try (resultSet) {
            int columns = resultSet.getMetaData().getColumnCount();
            int rows = 0;
            while (resultSet.next()) {
                if (rows++ < MAX_LOGGED_ROWS) {
                    List<String> values = new ArrayList<>();
                    for (int i = 1; i <= columns; i++) {
                        values.add(String.valueOf(resultSet.getObject(i)));
                    }
                    out.println(String.join(" | ", values));
                }
            }
            out.println(rows + " row(s) fetched");
        }
    }

    private static List<String> splitScript(String script) {
        List<String> queries = new ArrayList<>();
        StringBuilder query = new StringBuilder();
        boolean quoted = false;
        for (char c : script.toCharArray()) {
            if (c == '\'') {
                quoted = !quoted;
            }
            if (c == ';' && !quoted) {
                queries.add(query.toString());
                query.setLength(0);
            } else {
                query.append(c);
            }
        }
        queries.add(query.toString());
        queries.replaceAll(String::trim);
        queries.removeIf(String::isEmpty);
        return queries;
    }
}
