// Stand-in for the host platform's settings of one network handler of a connection or profile.
package org.jkiss.dbeaver.model.net;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;

public class DBWHandlerConfiguration {

    public static final String PROP_HOST = "host";

    private final DBWHandlerDescriptor descriptor;
    private boolean enabled;
    private String userName;
    private String password;
    private boolean savePassword;
    private final Map<String, Object> properties = new LinkedHashMap<>();
    private final Map<String, String> secureProperties = new LinkedHashMap<>();

    public DBWHandlerConfiguration(@NotNull DBWHandlerDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public DBWHandlerConfiguration(@NotNull DBWHandlerConfiguration source) {
        this.descriptor = source.descriptor;
        this.enabled = source.enabled;
        this.userName = source.userName;
        this.password = source.password;
        this.savePassword = source.savePassword;
        this.properties.putAll(source.properties);
        this.secureProperties.putAll(source.secureProperties);
    }

    @NotNull
    public DBWHandlerDescriptor getHandlerDescriptor() {
        return descriptor;
    }

    public String getId() {
        return descriptor.getId();
    }

    public String getTitle() {
        return descriptor.getLabel();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isSavePassword() {
        return savePassword;
    }

    public void setSavePassword(boolean savePassword) {
        this.savePassword = savePassword;
    }

    @Nullable
    public String getStringProperty(String name) {
        Object value = properties.get(name);
        return value == null ? null : value.toString();
    }

    public void setProperty(String name, @Nullable Object value) {
        if (value == null) {
            properties.remove(name);
        } else {
            properties.put(name, value);
        }
    }

    @NotNull
    public Map<String, Object> getProperties() {
        return properties;
    }

    @NotNull
    public Map<String, String> getSecureProperties() {
        return secureProperties;
    }

    public void setSecureProperties(@NotNull Map<String, String> secureProperties) {
        this.secureProperties.clear();
        this.secureProperties.putAll(secureProperties);
    }
}
