// Stand-in for the host platform's server event about the signed-in session.
package org.jkiss.dbeaver.model.websocket.event.session;

import org.jkiss.dbeaver.model.websocket.event.WSEvent;

public abstract class WSAbstractSessionEvent extends WSEvent {
}
