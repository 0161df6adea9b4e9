// Stand-in for the maker's server event: the OAuth callback of a connection's sign-in arrived.
package com.renritor.model.websocket.event;

import org.jkiss.dbeaver.model.websocket.event.WSEvent;

public class WSOAuthCodeEvent extends WSEvent {

    private String state;
    private boolean error;
    private String message;

    public String getState() {
        return state;
    }

    public boolean isError() {
        return error;
    }

    public String getMessage() {
        return message;
    }
}
