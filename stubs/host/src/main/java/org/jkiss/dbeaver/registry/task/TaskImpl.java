// Stand-in for the host platform's task: its definition, properties and the statistics of its local runs.
package org.jkiss.dbeaver.registry.task;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.task.DBTTask;
import org.jkiss.dbeaver.model.task.DBTTaskFolder;
import org.jkiss.dbeaver.model.task.DBTTaskRun;
import org.jkiss.dbeaver.model.task.DBTTaskType;

public class TaskImpl implements DBTTask {

    private static final Log log = Log.getLog(TaskImpl.class);

    public static final String PROP_MAX_EXECUTION_TIME = "maxExecutionTime";
    public static final String PROP_SCHEDULE = "schedule";
    static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").create();
    private static final String RUNS_FILE = "runs.json";

    private final DBPProject project;
    private final DBTTaskType type;
    private final String id;
    private String label;
    private String description;
    private final Date createTime;
    private Date updateTime;
    private final DBTTaskFolder folder;
    private Map<String, Object> properties = new LinkedHashMap<>();
    private Path statisticsFolder;
    private List<DBTTaskRun> runStatistics;

    public TaskImpl(DBPProject project, DBTTaskType type, String id, String label, String description,
        Date createTime, Date updateTime, DBTTaskFolder folder) {
        this.project = project;
        this.type = type;
        this.id = id;
        this.label = label;
        this.description = description;
        this.createTime = createTime;
        this.updateTime = updateTime;
        this.folder = folder;
    }

    @NotNull
    @Override
    public String getId() {
        return id;
    }

    @NotNull
    @Override
    public String getName() {
        return label != null ? label : id;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    @NotNull
    @Override
    public DBPProject getProject() {
        return project;
    }

    @NotNull
    @Override
    public DBTTaskType getType() {
        return type;
    }

    @Nullable
    public DBTTaskFolder getFolder() {
        return folder;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    @NotNull
    public synchronized Map<String, Object> getProperties() {
        return new LinkedHashMap<>(properties);
    }

    public synchronized void setProperties(@Nullable Map<String, Object> properties) {
        this.properties = properties == null ? new LinkedHashMap<>() : new LinkedHashMap<>(properties);
    }

    synchronized void update(String label, String description, Date updateTime, Map<String, Object> properties) {
        this.label = label;
        this.description = description;
        this.updateTime = updateTime;
        setProperties(properties);
    }

    @NotNull
    public Duration getMaxExecutionTime() {
        Object seconds = getProperties().get(PROP_MAX_EXECUTION_TIME);
        return seconds instanceof Number number ? Duration.ofMillis((long) (number.doubleValue() * 1000)) : Duration.ZERO;
    }

    void setStatisticsFolder(Path statisticsFolder) {
        this.statisticsFolder = statisticsFolder;
    }

    @Nullable
    public Path getRunLog(DBTTaskRun run) {
        return statisticsFolder.resolve(run.getId() + ".log");
    }

    public InputStream getRunLogInputStream(DBTTaskRun run) throws DBException, IOException {
        Path logFile = getRunLog(run);
        if (logFile == null || !Files.exists(logFile)) {
            throw new DBException("No log of run " + run.getId() + " of task '" + getName() + "'");
        }
        return Files.newInputStream(logFile);
    }

    @NotNull
    public synchronized List<DBTTaskRun> getRunStatistics() {
        if (runStatistics == null) {
            runStatistics = new ArrayList<>(loadRunStatistics());
        }
        return new ArrayList<>(runStatistics);
    }

    public void refreshRunStatistics() {
        synchronized (this) {
            runStatistics = null;
        }
    }

    void addRun(DBTTaskRun run) {
        List<DBTTaskRun> runs = getRunStatistics();
        runs.add(run);
        flushRunStatistics(runs);
        refreshRunStatistics();
    }

    protected List<? extends DBTTaskRun> loadRunStatistics() {
        Path file = statisticsFolder.resolve(RUNS_FILE);
        if (!Files.exists(file)) {
            return List.of();
        }
        try {
            DBTTaskRun[] runs = GSON.fromJson(Files.readString(file), DBTTaskRun[].class);
            return runs == null ? List.of() : Arrays.asList(runs);
        } catch (Exception e) {
            log.error("Error reading run statistics of task '" + getName() + "'", e);
            return List.of();
        }
    }

    protected void flushRunStatistics(List<? extends DBTTaskRun> runs) {
        try {
            Files.createDirectories(statisticsFolder);
            Files.writeString(statisticsFolder.resolve(RUNS_FILE), GSON.toJson(runs), StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.error("Error saving run statistics of task '" + getName() + "'", e);
        }
    }

    @Override
    public String toString() {
        return getName();
    }
}
