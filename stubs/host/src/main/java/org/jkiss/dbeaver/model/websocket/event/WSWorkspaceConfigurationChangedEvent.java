// Stand-in for the host platform's server event: a workspace configuration file changed.
package org.jkiss.dbeaver.model.websocket.event;

public class WSWorkspaceConfigurationChangedEvent extends WSEvent {

    private String configFilePath;

    public String getConfigFilePath() {
        return configFilePath;
    }
}
