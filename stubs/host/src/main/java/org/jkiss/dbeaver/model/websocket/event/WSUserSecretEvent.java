// Stand-in for the host platform's server event: the user's secret of a connection changed.
package org.jkiss.dbeaver.model.websocket.event;

public class WSUserSecretEvent extends WSEvent {

    private String dataSourceId;

    public String getDataSourceId() {
        return dataSourceId;
    }
}
