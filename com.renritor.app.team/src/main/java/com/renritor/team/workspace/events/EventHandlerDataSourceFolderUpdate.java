/*
 * Handles a websocket event about data source folders by rereading the whole data source
 * configuration of the project named in the event, rather than applying the folder change on its
 * own.
 */
package com.renritor.team.workspace.events;

import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.websocket.WSEventHandler;
import org.jkiss.dbeaver.model.websocket.event.datasource.WSDatasourceFolderEvent;
import org.jkiss.dbeaver.runtime.DBWorkbench;

public class EventHandlerDataSourceFolderUpdate implements WSEventHandler<WSDatasourceFolderEvent> {

    private static final Log log = Log.getLog(EventHandlerDataSourceFolderUpdate.class);

    @Override
    public void handleEvent(WSDatasourceFolderEvent event) {
        log.debug(event.getTopicId() + " event handled");

        DBPProject project = DBWorkbench.getPlatform().getWorkspace().getProjectById(event.getProjectId());
        // A project id that the local workspace does not know is only logged, and nothing is
        // refreshed.
        if (project != null) {
            project.getDataSourceRegistry().refreshConfig();
        } else {
            log.error("Can't refresh data source folder for project");
        }
    }

}
