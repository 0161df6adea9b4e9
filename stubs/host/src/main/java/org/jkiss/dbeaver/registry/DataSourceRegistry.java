// Stand-in for the host platform's data source registry: a project's connections kept in its metadata folder or, for a remote project, on the server.
package org.jkiss.dbeaver.registry;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renritor.model.datasource.DataSourceDescriptorPro;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.eclipse.core.runtime.jobs.Job;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.app.DBPDataSourceRegistry;
import org.jkiss.dbeaver.model.app.DBPDataSourceRegistryCache;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.connection.DBPDriver;
import org.jkiss.dbeaver.model.impl.app.LocalSecretController;
import org.jkiss.dbeaver.model.net.DBWHandlerConfiguration;
import org.jkiss.dbeaver.model.net.DBWHandlerDescriptor;
import org.jkiss.dbeaver.model.net.DBWNetworkProfile;
import org.jkiss.dbeaver.model.net.DBWNetworkProfiles;
import org.jkiss.dbeaver.model.rm.RMController;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.secret.DBSSecretController;
import org.jkiss.dbeaver.model.struct.DBSObjectFilter;
import org.jkiss.utils.CommonUtils;

public class DataSourceRegistry<T extends DataSourceDescriptor> implements DBPDataSourceRegistry, DBPDataSourceRegistryCache {

    private static final Log log = Log.getLog(DataSourceRegistry.class);
    public static final String CONFIG_FILE_NAME = "data-sources.json";
    private static final Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private final DBPProject project;
    @Nullable
    private final RMController resourceController;
    private final List<T> dataSources = new CopyOnWriteArrayList<>();
    private final List<Runnable> changeListeners = new CopyOnWriteArrayList<>();
    private final DBWNetworkProfiles networkProfiles = new DBWNetworkProfiles(this::loadNetworkProfiles);
    private JsonObject folders = new JsonObject();
    private volatile boolean loaded;

    public DataSourceRegistry(@NotNull DBPProject project) {
        this(project, null);
    }

    public DataSourceRegistry(@NotNull DBPProject project, @Nullable RMController resourceController) {
        this.project = project;
        this.resourceController = resourceController;
    }

    @NotNull
    @Override
    public DBPProject getProject() {
        return project;
    }

    @Nullable
    @Override
    public T getDataSource(String id) {
        for (T dataSource : getDataSources()) {
            if (dataSource.getId().equals(id)) {
                return dataSource;
            }
        }
        return null;
    }

    @NotNull
    @Override
    public List<T> getDataSources() {
        if (!loaded) {
            refreshConfig();
        }
        return dataSources;
    }

    @Override
    public void updateDataSource(@NotNull DBPDataSourceContainer dataSource) throws DBException {
        saveDataSources(List.of(dataSource), false);
        fireChanged();
    }

    @Override
    public void removeDataSourceFromList(@NotNull DBPDataSourceContainer dataSource) {
        if (dataSources.remove(dataSource)) {
            fireChanged();
            Job.create("Close removed connection", m -> {
                disconnectQuietly(dataSource);
            }).schedule(1000);
        }
    }

    @Override
    public boolean refreshConfig() {
        return refreshConfig(null);
    }

    @Override
    public synchronized boolean refreshConfig(@Nullable Collection<String> dataSourceIds) {
        JsonObject config;
        try {
            config = readConfiguration(dataSourceIds);
        } catch (DBException e) {
            log.error("Error reading data sources of project '" + project.getName() + "'", e);
            return false;
        }
        loaded = true;
        if (dataSourceIds == null && config.has("folders")) {
            folders = config.getAsJsonObject("folders");
        }
        JsonObject connections = config.has("connections") ? config.getAsJsonObject("connections") : new JsonObject();
        if (dataSourceIds == null) {
            dataSources.removeIf(ds -> !connections.has(ds.getId()) && disconnectQuietly(ds));
        } else {
            dataSources.removeIf(ds -> dataSourceIds.contains(ds.getId()) && !connections.has(ds.getId()) && disconnectQuietly(ds));
        }
        for (Map.Entry<String, JsonElement> entry : connections.entrySet()) {
            T parsed = parseDataSource(entry.getKey(), entry.getValue().getAsJsonObject());
            resolveSecrets(parsed);
            UserDBSObjectFilterUtils.loadUserObjectFilters(parsed);
            T existing = getDataSource(entry.getKey());
            if (existing == null) {
                dataSources.add(parsed);
            } else {
                existing.copyFrom(parsed);
            }
        }
        fireChanged();
        return true;
    }

    public void saveConfigurationToManager(
        @Nullable DBRProgressMonitor monitor,
        @NotNull DataSourceConfigurationManagerBuffer buffer,
        @Nullable Predicate<DBPDataSourceContainer> filter
    ) {
        List<T> selected = getDataSources().stream().filter(ds -> filter == null || filter.test(ds)).toList();
        buffer.setData(gson.toJson(serializeConfiguration(selected)).getBytes(StandardCharsets.UTF_8));
    }

    @NotNull
    @Override
    public DBWNetworkProfiles getNetworkProfiles() {
        return networkProfiles;
    }

    @Override
    public void addChangeListener(@NotNull Runnable listener) {
        changeListeners.add(listener);
    }

    @Override
    public void removeChangeListener(@NotNull Runnable listener) {
        changeListeners.remove(listener);
    }

    public void fireChanged() {
        for (Runnable listener : changeListeners) {
            listener.run();
        }
    }

    private boolean disconnectQuietly(DBPDataSourceContainer dataSource) {
        try {
            dataSource.disconnect(null);
        } catch (DBException e) {
            log.debug("Error disconnecting: " + e.getMessage());
        }
        return true;
    }

    private void resolveSecrets(DataSourceDescriptor dataSource) {
        try {
            dataSource.resolveSecrets(resourceController == null
                ? LocalSecretController.INSTANCE
                : DBSSecretController.getProjectSecretController(project));
        } catch (DBException e) {
            log.debug("Secrets of connection '" + dataSource.getName() + "' not read: " + e.getMessage());
        }
    }

    @NotNull
    private JsonObject readConfiguration(@Nullable Collection<String> dataSourceIds) throws DBException {
        String text;
        if (resourceController != null) {
            text = resourceController.getProjectsDataSources(
                project.getId(), dataSourceIds == null ? null : dataSourceIds.toArray(new String[0]));
        } else {
            // Only this one file is read in this stub, whereas the host registry also loads the
            // other data-sources*.json files kept in the project's metadata folder.
            Path file = project.getMetadataFolder(false).resolve(CONFIG_FILE_NAME);
            try {
                text = Files.exists(file) ? Files.readString(file) : null;
            } catch (IOException e) {
                throw new DBException("Error reading " + file, e);
            }
        }
        JsonElement config = CommonUtils.isEmpty(text) ? null : JsonParser.parseString(text);
        return config instanceof JsonObject object ? object : new JsonObject();
    }

    private void saveDataSources(@NotNull List<DBPDataSourceContainer> changed, boolean created) throws DBException {
        if (resourceController != null) {
            List<String> ids = changed.stream().map(DBPDataSourceContainer::getId).toList();
            String configuration = gson.toJson(serializeConfiguration(changed));
            if (created) {
                resourceController.createProjectDataSources(project.getId(), configuration, ids);
            } else {
                resourceController.updateProjectDataSources(project.getId(), configuration, ids);
            }
            for (DBPDataSourceContainer dataSource : changed) {
                if (!dataSource.isSharedCredentials()) {
                    dataSource.persistSecrets(DBSSecretController.getProjectSecretController(project));
                }
            }
            return;
        }
        Path file = project.getMetadataFolder(true).resolve(CONFIG_FILE_NAME);
        try {
            Files.writeString(file, gson.toJson(serializeConfiguration(dataSources)));
        } catch (IOException e) {
            throw new DBException("Error writing " + file, e);
        }
        for (DBPDataSourceContainer dataSource : changed) {
            dataSource.persistSecrets(LocalSecretController.INSTANCE);
        }
    }

    @NotNull
    private JsonObject serializeConfiguration(@NotNull Collection<? extends DBPDataSourceContainer> list) {
        JsonObject config = new JsonObject();
        config.add("folders", folders.deepCopy());
        JsonObject connections = new JsonObject();
        for (DBPDataSourceContainer container : list) {
            DataSourceDescriptor ds = (DataSourceDescriptor) container;
            JsonObject json = new JsonObject();
            json.addProperty("provider", ds.getDriver().getProviderId());
            json.addProperty("driver", ds.getDriver().getId());
            json.addProperty("name", ds.getName());
            json.addProperty("description", ds.getDescription());
            json.addProperty("folder", ds.getFolderPath());
            json.addProperty("save-password", ds.isSavePassword());
            json.addProperty("shared-credentials", ds.isSharedCredentials());
            DBPConnectionConfiguration cfg = ds.getConnectionConfiguration();
            JsonObject cfgJson = new JsonObject();
            cfgJson.addProperty("url", cfg.getUrl());
            if (resourceController == null) {
                cfgJson.addProperty("user", cfg.getUserName());
            }
            cfgJson.addProperty("auth-model", cfg.getAuthModelId());
            cfgJson.addProperty("config-profile", cfg.getConfigProfileName());
            cfgJson.add("properties", gson.toJsonTree(cfg.getProperties()));
            JsonObject handlers = new JsonObject();
            for (DBWHandlerConfiguration handler : cfg.getHandlers()) {
                handlers.add(handler.getId(), serializeHandler(handler));
            }
            cfgJson.add("handlers", handlers);
            json.add("configuration", cfgJson);
            JsonArray filters = new JsonArray();
            ds.getAllUsersFilters().forEach((key, filter) -> {
                JsonObject filterJson = gson.toJsonTree(filter).getAsJsonObject();
                filterJson.remove("userFilter");
                filterJson.addProperty("key", key);
                filters.add(filterJson);
            });
            json.add("filters", filters);
            connections.add(ds.getId(), json);
        }
        config.add("connections", connections);
        return config;
    }

    @NotNull
    private static JsonObject serializeHandler(@NotNull DBWHandlerConfiguration handler) {
        JsonObject json = new JsonObject();
        json.addProperty("enabled", handler.isEnabled());
        json.addProperty("save-password", handler.isSavePassword());
        json.add("properties", gson.toJsonTree(handler.getProperties()));
        return json;
    }

    @SuppressWarnings("unchecked")
    @NotNull
    private T parseDataSource(@NotNull String id, @NotNull JsonObject json) {
        // The stored provider and driver ids are wrapped in a bare record here, whereas the host
        // parser looks the driver up in its driver registry and so gets its full description.
        DBPDriver driver = new Driver(getString(json, "provider"), getString(json, "driver"));
        T ds = (T) new DataSourceDescriptorPro(this, id, driver);
        ds.setName(CommonUtils.notEmpty(getString(json, "name")));
        ds.setDescription(getString(json, "description"));
        ds.setFolderPath(getString(json, "folder"));
        ds.setSavePassword(json.has("save-password") && json.get("save-password").getAsBoolean());
        ds.setSharedCredentials(json.has("shared-credentials") && json.get("shared-credentials").getAsBoolean());
        JsonObject cfgJson = json.has("configuration") ? json.getAsJsonObject("configuration") : new JsonObject();
        DBPConnectionConfiguration cfg = ds.getConnectionConfiguration();
        cfg.setUrl(getString(cfgJson, "url"));
        cfg.setUserName(getString(cfgJson, "user"));
        cfg.setAuthModelId(CommonUtils.toString(getString(cfgJson, "auth-model"), DBPConnectionConfiguration.AUTH_MODEL_NATIVE));
        cfg.setConfigProfileName(getString(cfgJson, "config-profile"));
        if (cfgJson.has("properties")) {
            cfgJson.getAsJsonObject("properties").entrySet().forEach(e -> cfg.getProperties().put(e.getKey(), e.getValue().getAsString()));
        }
        if (cfgJson.has("handlers")) {
            for (Map.Entry<String, JsonElement> entry : cfgJson.getAsJsonObject("handlers").entrySet()) {
                DBWHandlerConfiguration handler = parseHandler(entry.getKey(), entry.getValue().getAsJsonObject());
                if (handler != null) {
                    cfg.updateHandler(handler);
                }
            }
        }
        if (json.has("filters")) {
            for (JsonElement element : json.getAsJsonArray("filters")) {
                JsonObject filterJson = element.getAsJsonObject();
                DBSObjectFilter filter = gson.fromJson(filterJson, DBSObjectFilter.class);
                filter.setUserFilter(false);
                ds.getAllUsersFilters().put(getString(filterJson, "key"), filter);
            }
        }
        return ds;
    }

    @Nullable
    private static DBWHandlerConfiguration parseHandler(@NotNull String id, @NotNull JsonObject json) {
        DBWHandlerDescriptor descriptor = DBWHandlerDescriptor.find(id);
        if (descriptor == null) {
            log.debug("Unknown network handler '" + id + "'");
            return null;
        }
        DBWHandlerConfiguration handler = new DBWHandlerConfiguration(descriptor);
        handler.setEnabled(json.has("enabled") && json.get("enabled").getAsBoolean());
        handler.setSavePassword(json.has("save-password") && json.get("save-password").getAsBoolean());
        if (json.has("properties")) {
            json.getAsJsonObject("properties").entrySet().forEach(e -> handler.setProperty(e.getKey(), e.getValue().getAsString()));
        }
        return handler;
    }

    @NotNull
    public static List<DBWNetworkProfile> parseNetworkProfiles(@NotNull JsonObject profilesJson) {
        List<DBWNetworkProfile> profiles = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : profilesJson.entrySet()) {
            DBWNetworkProfile profile = new DBWNetworkProfile(entry.getKey());
            for (Map.Entry<String, JsonElement> handlerEntry : entry.getValue().getAsJsonObject().entrySet()) {
                DBWHandlerConfiguration handler = parseHandler(handlerEntry.getKey(), handlerEntry.getValue().getAsJsonObject());
                if (handler != null) {
                    profile.getConfigurations().add(handler);
                }
            }
            profiles.add(profile);
        }
        return profiles;
    }

    @NotNull
    private List<DBWNetworkProfile> loadNetworkProfiles() {
        try {
            JsonObject config = readConfiguration(null);
            return config.has("network-profiles") ? parseNetworkProfiles(config.getAsJsonObject("network-profiles")) : List.of();
        } catch (DBException e) {
            log.error("Error reading network profiles of project '" + project.getName() + "'", e);
            return List.of();
        }
    }

    @Nullable
    private static String getString(@NotNull JsonObject json, @NotNull String name) {
        JsonElement value = json.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private record Driver(String getProviderId, String getId) implements DBPDriver {
        @Override
        public String getName() {
            return getProviderId + "/" + getId;
        }
    }
}
