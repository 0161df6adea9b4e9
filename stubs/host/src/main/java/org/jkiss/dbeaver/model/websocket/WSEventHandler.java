// Stand-in for the host platform's handler of one kind of server event.
package org.jkiss.dbeaver.model.websocket;

import org.jkiss.dbeaver.model.websocket.event.WSEvent;

public interface WSEventHandler<EVENT extends WSEvent> {

    void handleEvent(EVENT event);
}
