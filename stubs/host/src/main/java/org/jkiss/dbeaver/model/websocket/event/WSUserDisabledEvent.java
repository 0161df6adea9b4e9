// Stand-in for the host platform's server event: the signed-in user was disabled.
package org.jkiss.dbeaver.model.websocket.event;

public class WSUserDisabledEvent extends WSEvent {
}
