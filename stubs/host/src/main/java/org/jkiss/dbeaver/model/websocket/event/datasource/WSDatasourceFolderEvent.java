// Stand-in for the host platform's server event: the connection folders of a project changed.
package org.jkiss.dbeaver.model.websocket.event.datasource;

import org.jkiss.dbeaver.model.websocket.event.WSEvent;

public class WSDatasourceFolderEvent extends WSEvent {
}
