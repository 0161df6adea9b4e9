// Stand-in for the host platform's controller of the server events connection.
package org.jkiss.dbeaver.model.websocket.event;

public interface WSEventController {

    String JOB_EVENT_HANDLER_FAMILY = "websocket-event-handler";

    void setPauseConnection(boolean pause);
}
