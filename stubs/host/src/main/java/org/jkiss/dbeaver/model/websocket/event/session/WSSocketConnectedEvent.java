// Stand-in for the host platform's server event: the events socket is connected.
package org.jkiss.dbeaver.model.websocket.event.session;

public class WSSocketConnectedEvent extends WSAbstractSessionEvent {

    private String applicationRunId;

    public String getApplicationRunId() {
        return applicationRunId;
    }
}
