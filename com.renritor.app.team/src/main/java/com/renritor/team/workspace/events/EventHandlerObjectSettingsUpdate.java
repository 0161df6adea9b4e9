/*
 * Keeps a team project's cached object settings in line with remote changes and tells the user
 * about them. For an update event, the changed setting ids are fetched again from the security
 * controller and written into the project settings cache. For a delete event, they are dropped
 * from the cache without a server call. Afterwards, if a navigator setting of a connected data
 * source changed, the user is asked to reconnect instead of seeing the usual notification. Events
 * with no project id, for projects that are not team projects, or whose session has no controller
 * adapter are ignored.
 */
package com.renritor.team.workspace.events;

import com.renritor.team.ui.internal.TeamMessages;
import com.renritor.team.workspace.TeamProjectImpl;

import java.util.List;

import org.eclipse.osgi.util.NLS;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.DBPMessageType;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.auth.SMObjectType;
import org.jkiss.dbeaver.model.security.SMController;
import org.jkiss.dbeaver.model.security.SMObjectSettings;
import org.jkiss.dbeaver.model.websocket.WSEventHandler;
import org.jkiss.dbeaver.model.websocket.event.WSObjectSettingsEvent;
import org.jkiss.dbeaver.registry.DataSourceNavigatorSettings;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.runtime.DBeaverNotifications;
import org.jkiss.dbeaver.runtime.ui.UIServiceConnections;

public class EventHandlerObjectSettingsUpdate implements WSEventHandler<WSObjectSettingsEvent> {

    private static final Log log = Log.getLog(EventHandlerObjectSettingsUpdate.class);

    @Override
    public void handleEvent(WSObjectSettingsEvent event) {
        log.debug(event.getTopicId() + " event handled");

        if (event.getProjectId() == null) {
            return;
        }

        DBPProject project = DBWorkbench.getPlatform().getWorkspace().getProjectById(event.getProjectId());
        if (!(project instanceof TeamProjectImpl teamProject)) {
            return;
        }

        // The controller comes from adapting the project's workspace session. Without it the
        // handler stops here, even for delete events, which do not use the controller.
        SMController smController = DBUtils.getAdapter(SMController.class, teamProject.getWorkspaceSession());
        if (smController == null) {
            return;
        }

        switch (event.getId())  {
            case "cb_object_settings_updated" -> {
                try {
                    // The result can hold several entries, and each is cached under its own object
                    // type and id.
                    List<SMObjectSettings> settings = smController.getObjectSettings(
                        project.getId(),
                        event.getSmObjectType(),
                        event.getObjectId(),
                        event.getSettingIds().toArray(new String[0])
                    );
                    for (SMObjectSettings setting : settings) {
                        teamProject.getProjectSettings().updateObjectSettingsCache(
                            setting.objectType(),
                            setting.objectId(),
                            setting.settings()
                        );
                    }
                } catch (DBException e) {
                    // A fetch failure is only logged. The cache keeps its old values, and the
                    // handler still goes on to the reconnect check and the notification.
                    log.error("Error fetching updated object settings", e);
                }
            }
            case "cb_object_settings_deleted" -> {
                teamProject.getProjectSettings().deleteObjectSettingsCache(
                    event.getSmObjectType(),
                    event.getObjectId(),
                    event.getSettingIds()
                );
            }
        }

        // An event id that is neither update nor delete still reaches this point and shows the
        // notification.
        if (askToReconnectIfNeeded(teamProject, event)) {
            return;
        }

        DBeaverNotifications.showNotification(
            "te.refresh.object.settings.updated",
            TeamMessages.event_project_updated_title,
            NLS.bind(TeamMessages.event_object_settings_updated_message, event.getObjectId(), teamProject.getName()),
            DBPMessageType.INFORMATION,
            null
        );
    }

    /**
     * Returns true only when a reconnect prompt was shown, which makes the caller skip its
     * notification. For example, an update to a connected datasource whose ids include a navigator
     * setting triggers the prompt, while the same change on a disconnected source returns false. A
     * missing UI service also returns false, so the notification still appears.
     */
    private boolean askToReconnectIfNeeded(TeamProjectImpl project, WSObjectSettingsEvent event) {
        // At least one changed id must be a navigator setting. Only datasource updates qualify.
        if ("cb_object_settings_updated".equals(event.getId()) &&
            event.getSmObjectType() == SMObjectType.datasource &&
            event.getSettingIds().stream().anyMatch(DataSourceNavigatorSettings.NAVIGATOR_SETTINGS::contains)
        ) {
            DBPDataSourceContainer dataSource = project.getDataSourceRegistry().getDataSource(event.getObjectId());
            if (dataSource != null && dataSource.isConnected()) {
                var serviceConnections = DBWorkbench.getService(UIServiceConnections.class);
                if (serviceConnections == null) {
                    return false;
                }
                serviceConnections.askToReconnect(dataSource);
                return true;
            }
        }
        return false;
    }
}
