// Stand-in for the host platform's server event: connections of a project were created, updated or deleted.
package org.jkiss.dbeaver.model.websocket.event.datasource;

import java.util.List;
import java.util.Objects;

import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.websocket.event.WSEvent;
import org.jkiss.dbeaver.registry.DataSourceDescriptor;

public class WSDataSourceEvent extends WSEvent {

    public enum Property {
        NAME,
        CONFIGURATION;

        public boolean hasEffectiveChanges(DataSourceDescriptor before, DataSourceDescriptor after) {
            if (!Objects.equals(before.getName(), after.getName())) {
                return true;
            }
            if (this == NAME) {
                return false;
            }
            DBPConnectionConfiguration oldConfig = before.getConnectionConfiguration();
            DBPConnectionConfiguration newConfig = after.getConnectionConfiguration();
            return !Objects.equals(before.getDescription(), after.getDescription())
                || !Objects.equals(oldConfig.getUrl(), newConfig.getUrl())
                || !Objects.equals(oldConfig.getUserName(), newConfig.getUserName())
                || !Objects.equals(oldConfig.getAuthModelId(), newConfig.getAuthModelId())
                || !Objects.equals(oldConfig.getProperties(), newConfig.getProperties());
        }
    }

    private List<String> dataSourceIds;
    private Property property;

    public List<String> getDataSourceIds() {
        return dataSourceIds != null ? dataSourceIds : List.of();
    }

    public Property getProperty() {
        return property != null ? property : Property.CONFIGURATION;
    }
}
