// Stand-in for the host platform's notifier of workspace configuration file changes.
package org.jkiss.dbeaver.model;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jkiss.dbeaver.Log;

public class WorkspaceConfigEventManager {

    private static final Log log = Log.getLog(WorkspaceConfigEventManager.class);
    private static final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public interface Listener {
        void onConfigChanged(String configFilePath);
    }

    public static void addConfigChangedListener(Listener listener) {
        listeners.add(listener);
    }

    public static void fireConfigChangedEvent(String configFilePath) {
        for (Listener listener : listeners) {
            try {
                listener.onConfigChanged(configFilePath);
            } catch (Exception e) {
                log.error("Error handling change of configuration '" + configFilePath + "'", e);
            }
        }
    }
}
