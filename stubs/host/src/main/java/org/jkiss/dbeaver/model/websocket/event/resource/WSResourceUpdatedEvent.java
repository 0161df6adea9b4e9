// Stand-in for the host platform's server event: a resource of a project was created, updated or deleted.
package org.jkiss.dbeaver.model.websocket.event.resource;

import org.jkiss.dbeaver.model.websocket.event.WSEvent;

public class WSResourceUpdatedEvent extends WSEvent {

    private String resourcePath;

    public String getResourcePath() {
        return resourcePath;
    }
}
