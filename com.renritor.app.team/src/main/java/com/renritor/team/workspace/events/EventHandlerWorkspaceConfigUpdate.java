/*
 * Forwards a workspace configuration change from the server to the local config event manager,
 * passing on the changed file path exactly as it came in the event.
 */
package com.renritor.team.workspace.events;

import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.WorkspaceConfigEventManager;
import org.jkiss.dbeaver.model.websocket.WSEventHandler;
import org.jkiss.dbeaver.model.websocket.event.WSWorkspaceConfigurationChangedEvent;

public class EventHandlerWorkspaceConfigUpdate implements WSEventHandler<WSWorkspaceConfigurationChangedEvent> {
    private static final Log log = Log.getLog(EventHandlerWorkspaceConfigUpdate.class);


    @Override
    public void handleEvent(WSWorkspaceConfigurationChangedEvent event) {
        log.debug(event.getTopicId() + " event handled");

        String configFileName = event.getConfigFilePath();
        // The path goes to the static manager as is, without any check for null or for whether the
        // file exists.
        WorkspaceConfigEventManager.fireConfigChangedEvent(configFileName);
    }
}
