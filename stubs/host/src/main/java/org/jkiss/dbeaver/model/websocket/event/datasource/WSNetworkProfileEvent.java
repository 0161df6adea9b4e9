// Stand-in for the host platform's server event: a network profile changed (no project id: a global one).
package org.jkiss.dbeaver.model.websocket.event.datasource;

import org.jkiss.dbeaver.model.websocket.event.WSEvent;

public class WSNetworkProfileEvent extends WSEvent {
}
