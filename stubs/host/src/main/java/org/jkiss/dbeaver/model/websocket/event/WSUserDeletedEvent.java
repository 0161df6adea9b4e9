// Stand-in for the host platform's server event: the signed-in user was deleted.
package org.jkiss.dbeaver.model.websocket.event;

public class WSUserDeletedEvent extends WSEvent {
}
