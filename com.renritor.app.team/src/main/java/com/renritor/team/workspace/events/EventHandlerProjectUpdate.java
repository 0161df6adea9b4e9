/*
 * Reacts to remote project events by updating the team workspace's project cache and telling the
 * user about granted, revoked or changed access. The cache change is queued on the UI execution
 * queue. The project lookup and the notification run right away on the calling thread, so the
 * lookup may see the workspace before the cache has changed.
 */
package com.renritor.team.workspace.events;

import com.renritor.team.ui.internal.TeamMessages;
import com.renritor.team.workspace.TeamWorkspaceImpl;

import org.eclipse.osgi.util.NLS;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPMessageType;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.app.DBPWorkspace;
import org.jkiss.dbeaver.model.websocket.WSEventHandler;
import org.jkiss.dbeaver.model.websocket.event.WSProjectUpdateEvent;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.runtime.DBeaverNotifications;
import org.jkiss.dbeaver.ui.UIExecutionQueue;

public class EventHandlerProjectUpdate implements WSEventHandler<WSProjectUpdateEvent> {

    private static final Log log = Log.getLog(EventHandlerProjectUpdate.class);

    @Override
    public void handleEvent(WSProjectUpdateEvent event) {
        log.debug(event.getTopicId() + " event handled");

        DBPWorkspace workspace = DBWorkbench.getPlatform().getWorkspace();
        // A workspace that is not a team workspace skips the cache step but still gets the
        // notification below.
        if (workspace instanceof TeamWorkspaceImpl teamWorkspace) {
            UIExecutionQueue.queueExec(() -> {
                try {
                    switch (event.getId()) {
                        case "cb_rm_project_added" -> teamWorkspace.addProjectToCache(event.getProjectId());
                        case "cb_rm_project_updated" -> teamWorkspace.updateProjectInCache(event.getProjectId(), event.getProjectInfo());
                        case "cb_rm_project_removed" -> teamWorkspace.removeProjectFromCache(event.getProjectId());
                    }
                } catch (DBException e) {
                    // Cache errors are only logged, and the notification below does not depend on
                    // them.
                    log.error("Error refreshing workspace projects", e);
                }
            });
        }
        // An added project may not be in the cache yet, and a removed one may already be gone, so
        // the message falls back to the raw project id.
        DBPProject project = DBWorkbench.getPlatform().getWorkspace().getProjectById(event.getProjectId());
        switch (event.getId()) {
            case "cb_rm_project_added" -> DBeaverNotifications.showNotification(
                "te.refresh.project.added",
                TeamMessages.event_project_access_added_title,
                NLS.bind(TeamMessages.event_project_access_added_message, project != null ? project.getName() : event.getProjectId()),
                DBPMessageType.INFORMATION,
                null
            );
            case "cb_rm_project_removed" -> DBeaverNotifications.showNotification(
                "te.refresh.project.removed",
                TeamMessages.event_project_access_removed_title,
                NLS.bind(TeamMessages.event_project_access_removed_message, project != null ? project.getName() : event.getProjectId()),
                DBPMessageType.INFORMATION,
                null
            );
            // The message takes the id first and the new name second. Missing project info gives
            // an empty name.
            case "cb_rm_project_updated" -> DBeaverNotifications.showNotification(
                "te.refresh.project.updated",
                TeamMessages.event_project_updated_title,
                NLS.bind(TeamMessages.event_project_updated_message, event.getProjectId(), event.getProjectInfo() != null ? event.getProjectInfo().getName() : ""),
                DBPMessageType.INFORMATION,
                null
            );
        }
    }

}
