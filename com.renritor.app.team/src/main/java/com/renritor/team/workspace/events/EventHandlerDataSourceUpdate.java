/*
 * Applies remote create, update and delete events for data sources to the project's local
 * registry, and tells the user when a connected data source changed. Events for unknown or closed
 * projects are dropped. Deleted sources are taken out of the registry list at once. Created and
 * updated ids are gathered and refreshed together in one refreshConfig call. For updates, a copy
 * of each descriptor is taken before that refresh, so the event's property can compare the old and
 * new states afterwards and skip the notification when nothing effective changed.
 */
package com.renritor.team.workspace.events;

import com.renritor.team.ui.internal.TeamMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.osgi.util.NLS;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.DBPMessageType;
import org.jkiss.dbeaver.model.app.DBPDataSourceRegistry;
import org.jkiss.dbeaver.model.app.DBPDataSourceRegistryCache;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.websocket.WSEventHandler;
import org.jkiss.dbeaver.model.websocket.event.datasource.WSDataSourceEvent;
import org.jkiss.dbeaver.registry.DataSourceDescriptor;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.runtime.DBeaverNotifications;
import org.jkiss.utils.CommonUtils;

public class EventHandlerDataSourceUpdate implements WSEventHandler<WSDataSourceEvent> {

    private static final Log log = Log.getLog(EventHandlerDataSourceUpdate.class);

    @Override
    public void handleEvent(WSDataSourceEvent event) {
        log.debug(event.getTopicId() + " event handled");

        DBPProject project = DBWorkbench.getPlatform().getWorkspace().getProjectById(event.getProjectId());
        if (project == null || !project.isOpen()) {
            return;
        }

        DBPDataSourceRegistry registry = project.getDataSourceRegistry();

        // Insertion order keeps the names in the notification in the order the event listed the
        // ids, and a duplicate id is refreshed only once.
        Set<String> refreshDataSources = new LinkedHashSet<>();

        // Holds pre-refresh copies of updated descriptors, keyed by id. Ids without an entry, such
        // as created sources, are always treated as changed in the loop below.
        Map<String, DataSourceDescriptor> dataSourceSnapshots = new HashMap<>();

        List<String> dataSourceIds = event.getDataSourceIds();
        if (!CommonUtils.isEmpty(dataSourceIds)) {
            for (String dsId : dataSourceIds) {
                // The event id is the same for every listed id, so all ids take the same branch.
                // An unrecognised event id matches no case and adds nothing.
                switch (event.getId()) {

                    case "cb_datasource_created" -> refreshDataSources.add(dsId);
                    case "cb_datasource_updated" -> {
                        refreshDataSources.add(dsId);
                        DBPDataSourceContainer dataSource = registry.getDataSource(dsId);
                        if (dataSource instanceof DataSourceDescriptor descriptor) {
                            // The copy has to be made here, before refreshConfig below reloads the
                            // registry, or there would be no earlier state to compare with.
                            dataSourceSnapshots.put(
                                dsId,
                                new DataSourceDescriptor(descriptor, registry, false)
                            );
                        }
                    }
                    case "cb_datasource_deleted" -> {
                        DBPDataSourceContainer dataSource = registry.getDataSource(dsId);
                        if (dataSource != null) {
                            // Only a registry that also implements the cache interface can drop
                            // the entry directly here.
                            if (registry instanceof DBPDataSourceRegistryCache) {
                                ((DBPDataSourceRegistryCache) registry).removeDataSourceFromList(dataSource);
                            }
                            // The connection state is read from the container already fetched, and
                            // the user is told only when that container is connected.
                            if (dataSource.isConnected()) {
                                DBeaverNotifications.showNotification(
                                    "te.refresh.datasource.removed",
                                    TeamMessages.event_connection_deleted_title,
                                    NLS.bind(TeamMessages.event_connection_deleted_message, dataSource.getName()),
                                    DBPMessageType.INFORMATION,
                                    null
                                );
                            }
                        }
                    }
                }
            }
        }

        if (!refreshDataSources.isEmpty()) {
            // A single refresh covers every created and updated id before any of them is looked up
            // again.
            registry.refreshConfig(refreshDataSources);
            boolean isShowNotification = false;
            List<String> dsNames = new ArrayList<>();
            for (String dsId : refreshDataSources) {

                var ds = registry.getDataSource(dsId);
                // An id that still resolves to nothing after the refresh is skipped silently.
                if (ds == null) {
                    continue;
                }
                DataSourceDescriptor snapshot = dataSourceSnapshots.get(dsId);
                // For example, an updated source whose compared properties match its snapshot is
                // left out of the names, while a created source has no snapshot and is always
                // listed.
                if (snapshot != null && ds instanceof DataSourceDescriptor descriptor) {
                    if (!event.getProperty().hasEffectiveChanges(snapshot, descriptor)) {
                        continue; // skip notification if no effective changes
                    }
                }
                dsNames.add(ds.getName());
                // Once any listed source is connected the flag stays true. The notification then
                // names every changed source, connected or not.
                if (!isShowNotification) {
                    isShowNotification = ds.isConnected();
                }

            }
            if (!dsNames.isEmpty() && isShowNotification) {
                DBeaverNotifications.showNotification(
                    "te.refresh.datasource.changed",
                    TeamMessages.event_connection_changed_title,
                    NLS.bind(TeamMessages.event_connection_changed_message, String.join(", ", dsNames)),
                    DBPMessageType.INFORMATION,
                    null
                );
            }

        }
    }

}
