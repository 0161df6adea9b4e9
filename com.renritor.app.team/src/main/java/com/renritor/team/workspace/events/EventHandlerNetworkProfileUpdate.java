/*
 * Reloads network profiles after a remote profile change. A missing project id means the
 * platform-wide profiles; otherwise the profiles of the named project's data source registry are
 * reloaded.
 */
package com.renritor.team.workspace.events;

import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.websocket.WSEventHandler;
import org.jkiss.dbeaver.model.websocket.event.datasource.WSNetworkProfileEvent;
import org.jkiss.dbeaver.runtime.DBWorkbench;

public class EventHandlerNetworkProfileUpdate implements WSEventHandler<WSNetworkProfileEvent> {
    private static final Log log = Log.getLog(EventHandlerNetworkProfileUpdate.class);

    @Override
    public void handleEvent(WSNetworkProfileEvent event) {
        log.debug(event.getTopicId() + " event handled");
        if (event.getProjectId() == null) {
            DBWorkbench.getPlatform().getNetworkProfiles().reloadProfiles();
            return;
        }

        DBPProject project = DBWorkbench.getPlatform().getWorkspace().getProjectById(event.getProjectId());
        // An unknown or closed project gets no reload, and the event is otherwise ignored.
        if (project == null || !project.isOpen()) {
            return;
        }

        project.getDataSourceRegistry().getNetworkProfiles().reloadProfiles();
    }
}
