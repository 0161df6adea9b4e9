// Stand-in for the host platform's server event: the permissions of a user or team changed.
package org.jkiss.dbeaver.model.websocket.event.permissions;

import org.jkiss.dbeaver.model.websocket.event.WSEvent;

public class WSSubjectPermissionEvent extends WSEvent {
}
