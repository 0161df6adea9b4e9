// Stand-in for the host platform's connection descriptor: settings, secrets, navigator filters and the live JDBC connection.
package org.jkiss.dbeaver.registry;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.app.DBPDataSourceRegistry;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.connection.DBPDriver;
import org.jkiss.dbeaver.model.net.DBWHandlerConfiguration;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.secret.DBSSecretController;
import org.jkiss.dbeaver.model.secret.DBSSecretObject;
import org.jkiss.dbeaver.model.struct.DBSObjectFilter;
import org.jkiss.utils.CommonUtils;

public class DataSourceDescriptor implements DBPDataSourceContainer, DBSSecretObject {

    private static final Log log = Log.getLog(DataSourceDescriptor.class);
    private static final Gson gson = new Gson();
    private static final int H2_DATABASE_NOT_FOUND = 90146;

    private final DBPDataSourceRegistry registry;
    private final String id;
    private String name;
    private String description;
    private String folderPath;
    private DBPDriver driver;
    private DBPConnectionConfiguration connectionConfiguration = new DBPConnectionConfiguration();
    private boolean savePassword;
    private boolean sharedCredentials;
    private final Map<String, DBSObjectFilter> filters = new LinkedHashMap<>();
    private final Map<String, DBSObjectFilter> userFilters = new LinkedHashMap<>();
    private volatile Connection connection;

    public DataSourceDescriptor(@NotNull DBPDataSourceRegistry registry, @NotNull String id, @NotNull DBPDriver driver) {
        this.registry = registry;
        this.id = id;
        this.driver = driver;
    }

    public DataSourceDescriptor(@NotNull DataSourceDescriptor source, @NotNull DBPDataSourceRegistry registry, boolean copyConnection) {
        this.registry = registry;
        this.id = source.id;
        copyFrom(source);
        if (copyConnection) {
            this.connection = source.connection;
        }
    }

    public void copyFrom(@NotNull DataSourceDescriptor source) {
        this.name = source.name;
        this.description = source.description;
        this.folderPath = source.folderPath;
        this.driver = source.driver;
        this.connectionConfiguration = new DBPConnectionConfiguration(source.connectionConfiguration);
        this.savePassword = source.savePassword;
        this.sharedCredentials = source.sharedCredentials;
        this.filters.clear();
        source.filters.forEach((key, filter) -> filters.put(key, new DBSObjectFilter(filter)));
        this.userFilters.clear();
        source.userFilters.forEach((key, filter) -> userFilters.put(key, new DBSObjectFilter(filter)));
    }

    @NotNull
    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Nullable
    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(@Nullable String description) {
        this.description = description;
    }

    @Nullable
    public String getFolderPath() {
        return folderPath;
    }

    public void setFolderPath(@Nullable String folderPath) {
        this.folderPath = folderPath;
    }

    @Override
    public DBPProject getProject() {
        return registry.getProject();
    }

    @Override
    public DBPDataSourceRegistry getRegistry() {
        return registry;
    }

    @Override
    public DBPDriver getDriver() {
        return driver;
    }

    @Override
    public DBPConnectionConfiguration getConnectionConfiguration() {
        return connectionConfiguration;
    }

    @Override
    public boolean isSavePassword() {
        return savePassword;
    }

    @Override
    public void setSavePassword(boolean savePassword) {
        this.savePassword = savePassword;
    }

    @Override
    public boolean isSharedCredentials() {
        return sharedCredentials;
    }

    @Override
    public void setSharedCredentials(boolean sharedCredentials) {
        this.sharedCredentials = sharedCredentials;
    }

    @NotNull
    @Override
    public String getSecretObjectId() {
        return "projects/" + getProject().getId() + "/datasources/" + id;
    }

    @NotNull
    public String getCredentialsSecretId() {
        return getSecretObjectId() + "/credentials";
    }

    @Override
    public boolean persistConfiguration() {
        try {
            registry.updateDataSource(this);
            return true;
        } catch (DBException e) {
            log.error("Error saving configuration of connection '" + name + "'", e);
            return false;
        }
    }

    @Override
    public void resolveSecrets(DBSSecretController secretController) throws DBException {
        String secretId = getCredentialsSecretId();
        String value = sharedCredentials
            ? secretController.getSharedSecretValue(secretId)
            : secretController.getPrivateSecretValue(secretId);
        JsonObject secrets = CommonUtils.isEmpty(value) ? new JsonObject() : gson.fromJson(value, JsonObject.class);
        if (secrets.has("user")) {
            connectionConfiguration.setUserName(secrets.get("user").getAsString());
        }
        if (secrets.has("password") || savePassword) {
            connectionConfiguration.setUserPassword(getString(secrets, "password"));
        }
        JsonObject handlers = secrets.has("handlers") ? secrets.getAsJsonObject("handlers") : new JsonObject();
        for (DBWHandlerConfiguration handler : connectionConfiguration.getHandlers()) {
            JsonObject handlerSecrets = handlers.has(handler.getId()) ? handlers.getAsJsonObject(handler.getId()) : new JsonObject();
            if (handlerSecrets.has("user")) {
                handler.setUserName(handlerSecrets.get("user").getAsString());
            }
            if (handlerSecrets.has("password") || handler.isSavePassword()) {
                handler.setPassword(getString(handlerSecrets, "password"));
            }
        }
    }

    @Override
    public void persistSecrets(DBSSecretController secretController) throws DBException {
        JsonObject secrets = new JsonObject();
        if (connectionConfiguration.getUserName() != null) {
            secrets.addProperty("user", connectionConfiguration.getUserName());
        }
        if (savePassword && connectionConfiguration.getUserPassword() != null) {
            secrets.addProperty("password", connectionConfiguration.getUserPassword());
        }
        JsonObject handlers = new JsonObject();
        for (DBWHandlerConfiguration handler : connectionConfiguration.getHandlers()) {
            JsonObject handlerSecrets = new JsonObject();
            if (handler.getUserName() != null) {
                handlerSecrets.addProperty("user", handler.getUserName());
            }
            if (handler.isSavePassword() && handler.getPassword() != null) {
                handlerSecrets.addProperty("password", handler.getPassword());
            }
            if (!handlerSecrets.isEmpty()) {
                handlers.add(handler.getId(), handlerSecrets);
            }
        }
        if (!handlers.isEmpty()) {
            secrets.add("handlers", handlers);
        }
        secretController.setPrivateSecretValue(getCredentialsSecretId(), secrets.isEmpty() ? null : secrets.toString());
    }

    @Override
    public void resetPassword() {
        connectionConfiguration.setUserPassword(null);
    }

    @Override
    public void resetAllSecrets() {
        connectionConfiguration.setUserName(null);
        connectionConfiguration.setUserPassword(null);
        for (DBWHandlerConfiguration handler : connectionConfiguration.getHandlers()) {
            handler.setUserName(null);
            handler.setPassword(null);
        }
    }

    @Nullable
    public DBSObjectFilter getObjectFilter(@NotNull Class<?> type, @Nullable Object parentObject) {
        String key = filterKey(type, parentObject);
        DBSObjectFilter filter = userFilters.get(key);
        if (filter == null) {
            filter = filters.get(key);
        }
        return filter == null ? null : new DBSObjectFilter(filter);
    }

    public void setObjectFilter(@NotNull Class<?> type, @Nullable Object parentObject, @Nullable DBSObjectFilter filter) {
        String key = filterKey(type, parentObject);
        if (filter != null && filter.isUserFilter()) {
            userFilters.put(key, new DBSObjectFilter(filter));
            return;
        }
        userFilters.remove(key);
        if (filter == null || filter.isEmpty()) {
            filters.remove(key);
        } else {
            filters.put(key, new DBSObjectFilter(filter));
        }
    }

    @NotNull
    public Map<String, DBSObjectFilter> getAllUsersFilters() {
        return filters;
    }

    @NotNull
    public Map<String, DBSObjectFilter> getUserFilters() {
        return userFilters;
    }

    @NotNull
    public static String filterKey(@NotNull Class<?> type, @Nullable Object parentObject) {
        return parentObject == null ? type.getName() : type.getName() + "|" + parentObject;
    }

    @Override
    public boolean isConnected() {
        return connection != null;
    }

    @Nullable
    public Connection getJdbcConnection() {
        return connection;
    }

    /**
     * The monitor is ignored here, and the connection is always opened with the H2 JDBC driver,
     * whatever driver the descriptor holds. The host platform's class instead connects through the
     * descriptor's own driver and reports its progress to the monitor.
     */
    @Override
    public synchronized boolean connect(DBRProgressMonitor monitor) throws DBException {
        if (connection != null) {
            return false;
        }
        DBPProject project = getProject();
        if (project.isUseSecretStorage()) {
            resolveSecrets(DBSSecretController.getProjectSecretController(project));
        }
        UserDBSObjectFilterUtils.loadUserObjectFilters(this);
        String url = connectionConfiguration.getUrl();
        if (CommonUtils.isEmpty(url)) {
            throw new DBException("Connection '" + name + "' has no URL");
        }
        Properties credentials = new Properties();
        credentials.put("user", CommonUtils.notEmpty(connectionConfiguration.getUserName()));
        credentials.put("password", CommonUtils.notEmpty(connectionConfiguration.getUserPassword()));
        try {
            connection = openH2Connection(url, credentials);
        } catch (SQLException e) {
            throw new DBException(e.getMessage(), e);
        }
        fireChanged();
        return true;
    }

    /**
     * The monitor is ignored here, while the host platform's class reports disconnect progress
     * through it.
     */
    @Override
    public synchronized boolean disconnect(DBRProgressMonitor monitor) throws DBException {
        Connection current = connection;
        if (current == null) {
            return false;
        }
        connection = null;
        try {
            current.close();
        } catch (SQLException e) {
            throw new DBException(e.getMessage(), e);
        } finally {
            fireChanged();
        }
        return true;
    }

    private void fireChanged() {
        if (registry instanceof DataSourceRegistry<?> dataSourceRegistry) {
            dataSourceRegistry.fireChanged();
        }
    }

    // An in-memory database with a setup script in this bundle (h2/<name>.sql) is created on first use by a separate owner account.
    private static Connection openH2Connection(String url, Properties credentials) throws SQLException {
        org.h2.Driver driver = new org.h2.Driver();
        String dbName = url.startsWith("jdbc:h2:mem:") ? url.substring("jdbc:h2:mem:".length()).split(";")[0] : null;
        String script = dbName == null ? null : "/h2/" + dbName + ".sql";
        if (script == null || DataSourceDescriptor.class.getResource(script) == null) {
            return driver.connect(url, credentials);
        }
        try {
            return driver.connect(url + ";IFEXISTS=TRUE", credentials);
        } catch (SQLException e) {
            if (e.getErrorCode() != H2_DATABASE_NOT_FOUND) {
                throw e;
            }
        }
        synchronized (DataSourceDescriptor.class) {
            Properties owner = new Properties();
            owner.put("user", "OWNER_" + Long.toHexString(System.nanoTime()));
            owner.put("password", UUID.randomUUID().toString());
            try (InputStream in = Objects.requireNonNull(DataSourceDescriptor.class.getResourceAsStream(script))) {
                String sql = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                try (Connection setup = driver.connect(url + ";IFEXISTS=FALSE", owner); Statement statement = setup.createStatement()) {
                    statement.execute(sql);
                } catch (SQLException e) {
                    log.debug("Database " + dbName + " was created concurrently: " + e.getMessage());
                }
            } catch (java.io.IOException e) {
                throw new SQLException("Can't read " + script, e);
            }
        }
        return driver.connect(url + ";IFEXISTS=TRUE", credentials);
    }

    @Nullable
    private static String getString(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : null;
    }

    @Override
    public String toString() {
        return name;
    }
}
