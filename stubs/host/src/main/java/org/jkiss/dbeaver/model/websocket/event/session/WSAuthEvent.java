// Stand-in for the host platform's server event of the auth socket: the state of a sign-in attempt.
package org.jkiss.dbeaver.model.websocket.event.session;

import org.jkiss.dbeaver.model.auth.SMAuthInfo;

public class WSAuthEvent extends WSAbstractSessionEvent {

    private SMAuthInfo authInfo;

    public SMAuthInfo getAuthInfo() {
        return authInfo;
    }
}
