/*
 * Responds to a change in a user's secrets for one data source. The data source is found through
 * the event's project id and data source id. A missing or closed project, or an unknown data
 * source, makes the handler do nothing. A disconnected data source has all its secrets reset,
 * while a connected one leads to a reconnect prompt when the connection UI service is available.
 */
package com.renritor.team.workspace.events;

import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.websocket.WSEventHandler;
import org.jkiss.dbeaver.model.websocket.event.WSUserSecretEvent;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.runtime.ui.UIServiceConnections;

public class EventHandlerUserSecretUpdate implements WSEventHandler<WSUserSecretEvent> {
    private static final Log log = Log.getLog(EventHandlerUserSecretUpdate.class);

    @Override
    public void handleEvent(WSUserSecretEvent event) {
        log.debug(event.getTopicId() + " event handled");
        DBPProject project = DBWorkbench.getPlatform().getWorkspace().getProjectById(event.getProjectId());
        if (project == null || !project.isOpen()) {
            return;
        }
        DBPDataSourceContainer dataSourceContainer = project.getDataSourceRegistry().getDataSource(event.getDataSourceId());
        if (dataSourceContainer == null) {
            return;
        }
        // Secrets are reset only while the data source is disconnected. A live connection is left
        // as it is, and the user is asked to reconnect instead.
        if (!dataSourceContainer.isConnected()) {
            dataSourceContainer.resetAllSecrets();
        } else {
            UIServiceConnections uiServiceConnections = DBWorkbench.getService(UIServiceConnections.class);
            // Without the UI connection service, a connected data source is left untouched.
            if (uiServiceConnections != null) {
                uiServiceConnections.askToReconnect(dataSourceContainer);
            }
        }
    }
}
