// Stand-in for the host platform's server event: settings of an object were updated or deleted.
package org.jkiss.dbeaver.model.websocket.event;

import java.util.List;

import org.jkiss.dbeaver.model.auth.SMObjectType;

public class WSObjectSettingsEvent extends WSEvent {

    private SMObjectType smObjectType;
    private String objectId;
    private List<String> settingIds;

    public SMObjectType getSmObjectType() {
        return smObjectType;
    }

    public String getObjectId() {
        return objectId;
    }

    public List<String> getSettingIds() {
        return settingIds != null ? settingIds : List.of();
    }
}
