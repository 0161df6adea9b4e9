// Stand-in for the host platform's base project: lazily created data source registry, task manager and resource properties.
package org.jkiss.dbeaver.model.impl.app;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.app.DBPDataSourceRegistry;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.app.DBPWorkspace;
import org.jkiss.dbeaver.model.auth.SMSession;
import org.jkiss.dbeaver.model.navigator.DBNModel;
import org.jkiss.dbeaver.registry.task.TaskManagerImpl;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class BaseProjectImpl implements DBPProject {

    private static final Log log = Log.getLog(BaseProjectImpl.class);

    protected final DBPWorkspace workspace;
    private volatile DBPDataSourceRegistry dataSourceRegistry;
    private volatile TaskManagerImpl taskManager;
    private Map<String, Map<String, Object>> resourceProperties;

    protected BaseProjectImpl(@NotNull DBPWorkspace workspace) {
        this.workspace = workspace;
    }

    @NotNull
    @Override
    public DBPWorkspace getWorkspace() {
        return workspace;
    }

    @NotNull
    @Override
    public Path getMetadataFolder(boolean create) {
        Path folder = getAbsolutePath().resolve(METADATA_FOLDER);
        if (create && !Files.exists(folder)) {
            try {
                Files.createDirectories(folder);
            } catch (IOException e) {
                log.error("Error creating project metadata folder " + folder, e);
            }
        }
        return folder;
    }

    @Override
    public boolean isPrivateProject() {
        return true;
    }

    @Override
    public boolean isUseSecretStorage() {
        return false;
    }

    @NotNull
    @Override
    public DBPDataSourceRegistry getDataSourceRegistry() {
        if (dataSourceRegistry == null) {
            ensureOpen();
            synchronized (this) {
                if (dataSourceRegistry == null) {
                    dataSourceRegistry = createDataSourceRegistry();
                }
            }
        }
        return dataSourceRegistry;
    }

    @NotNull
    protected abstract DBPDataSourceRegistry createDataSourceRegistry();

    @NotNull
    @Override
    public TaskManagerImpl getTaskManager() {
        if (taskManager == null) {
            synchronized (this) {
                if (taskManager == null) {
                    taskManager = createTaskManager();
                }
            }
        }
        return taskManager;
    }

    @NotNull
    protected TaskManagerImpl createTaskManager() {
        return new TaskManagerImpl(this, getWorkspace().getMetadataFolder().resolve("task-stats").resolve(getId()));
    }

    @Nullable
    @Override
    public DBNModel getNavigatorModel() {
        return DBNModel.getInstance();
    }

    @Nullable
    @Override
    public SMSession getWorkspaceSession() {
        return workspace.getWorkspaceSession();
    }

    @NotNull
    public synchronized Map<String, Map<String, Object>> getAllResourceProperties() {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        getResourcePropertiesMap().forEach((path, props) -> result.put(path, new LinkedHashMap<>(props)));
        return result;
    }

    @Nullable
    @Override
    public synchronized Object getResourceProperty(@NotNull String resourcePath, @NotNull String propName) {
        Map<String, Object> props = getResourcePropertiesMap().get(normalizeResourcePath(resourcePath));
        return props == null ? null : props.get(propName);
    }

    @Override
    public void setResourceProperty(@NotNull String resourcePath, @NotNull String propName, @Nullable Object propValue) {
        synchronized (this) {
            cacheResourceProperty(resourcePath, propName, propValue);
        }
        saveResourceProperties(normalizeResourcePath(resourcePath), propName, propValue);
    }

    protected void cacheResourceProperty(@NotNull String resourcePath, @NotNull String propName, @Nullable Object propValue) {
        Map<String, Map<String, Object>> all = getResourcePropertiesMap();
        String path = normalizeResourcePath(resourcePath);
        if (propValue == null) {
            Map<String, Object> props = all.get(path);
            if (props != null) {
                props.remove(propName);
                if (props.isEmpty()) {
                    all.remove(path);
                }
            }
        } else {
            all.computeIfAbsent(path, p -> new LinkedHashMap<>()).put(propName, propValue);
        }
    }

    private Map<String, Map<String, Object>> getResourcePropertiesMap() {
        if (resourceProperties == null) {
            resourceProperties = new LinkedHashMap<>(loadResourceProperties());
        }
        return resourceProperties;
    }

    @NotNull
    protected abstract Map<String, Map<String, Object>> loadResourceProperties();

    protected abstract void saveResourceProperties(@NotNull String resourcePath, @NotNull String propName, @Nullable Object propValue);

    @NotNull
    public static String normalizeResourcePath(@NotNull String resourcePath) {
        String path = resourcePath.replace('\\', '/');
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    @Override
    public void dispose() {
        DBPDataSourceRegistry registry = dataSourceRegistry;
        dataSourceRegistry = null;
        if (registry instanceof AutoCloseable closeable) {
            try {
                closeable.close();
            } catch (Exception e) {
                log.debug("Error closing data source registry of " + getName(), e);
            }
        }
    }

    @Override
    public String toString() {
        return getName();
    }
}
