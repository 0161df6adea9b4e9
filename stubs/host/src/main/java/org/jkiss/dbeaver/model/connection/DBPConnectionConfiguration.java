// Stand-in for the host platform's connection settings: URL, credentials, auth model and network handlers.
package org.jkiss.dbeaver.model.connection;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.net.DBWHandlerConfiguration;

/**
 * Keeps only the URL, credentials, auth model id, config profile, properties and network handlers,
 * and the copy constructor copies just these, unlike the DBPConnectionConfiguration of DBeaver,
 * which also holds host, port, database and server names and copies them too.
 */
public class DBPConnectionConfiguration {

    public static final String AUTH_MODEL_NATIVE = "native";

    private String url;
    private String userName;
    private String userPassword;
    private String authModelId = AUTH_MODEL_NATIVE;
    private String configProfileName;
    private final Map<String, String> properties = new LinkedHashMap<>();
    private final List<DBWHandlerConfiguration> handlers = new ArrayList<>();

    public DBPConnectionConfiguration() {
    }

    public DBPConnectionConfiguration(@NotNull DBPConnectionConfiguration source) {
        this.url = source.url;
        this.userName = source.userName;
        this.userPassword = source.userPassword;
        this.authModelId = source.authModelId;
        this.configProfileName = source.configProfileName;
        this.properties.putAll(source.properties);
        for (DBWHandlerConfiguration handler : source.handlers) {
            this.handlers.add(new DBWHandlerConfiguration(handler));
        }
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    public String getAuthModelId() {
        return authModelId;
    }

    public void setAuthModelId(String authModelId) {
        this.authModelId = authModelId;
    }

    @Nullable
    public String getConfigProfileName() {
        return configProfileName;
    }

    public void setConfigProfileName(@Nullable String configProfileName) {
        this.configProfileName = configProfileName;
    }

    @NotNull
    public Map<String, String> getProperties() {
        return properties;
    }

    @NotNull
    public List<DBWHandlerConfiguration> getHandlers() {
        return handlers;
    }

    @Nullable
    public DBWHandlerConfiguration getHandler(String id) {
        for (DBWHandlerConfiguration handler : handlers) {
            if (handler.getId().equals(id)) {
                return handler;
            }
        }
        return null;
    }

    public void updateHandler(@NotNull DBWHandlerConfiguration handler) {
        handlers.removeIf(h -> h.getId().equals(handler.getId()));
        handlers.add(handler);
    }
}
