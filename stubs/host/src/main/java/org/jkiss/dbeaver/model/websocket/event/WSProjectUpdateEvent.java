// Stand-in for the host platform's server event: a project was added, updated or removed.
package org.jkiss.dbeaver.model.websocket.event;

import org.jkiss.dbeaver.model.rm.RMProject;

public class WSProjectUpdateEvent extends WSEvent {

    private RMProject projectInfo;

    public RMProject getProjectInfo() {
        return projectInfo;
    }
}
