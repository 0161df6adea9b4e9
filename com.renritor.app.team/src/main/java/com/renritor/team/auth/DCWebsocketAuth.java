/*
 * Listens on the authentication websocket and feeds its messages into an interactive auth process.
 * Text with the error prefix, or a transport error, is reported to the process as an error. Any
 * other text is parsed as an auth event whose auth info becomes the process result. Once that info
 * leaves the in-progress status, the listener closes the socket it saved on open.
 */
package com.renritor.team.auth;

import com.renritor.model.auth.SMAuthProcessInteractive;
import com.renritor.remote.client.dc.json.DCClientUtils;
import com.google.gson.Gson;

import java.net.http.WebSocket;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.auth.SMAuthInfo;
import org.jkiss.dbeaver.model.auth.SMAuthStatus;
import org.jkiss.dbeaver.model.websocket.event.session.WSAuthEvent;
import org.jkiss.utils.BaseWebSocketClient;

public class DCWebsocketAuth extends BaseWebSocketClient.Listener {
    private static final Log log = Log.getLog(DCWebsocketAuth.class);

    private final SMAuthProcessInteractive<SMAuthInfo> authProcess;
    /**
     * Saved in onOpen and null until then, so text() cannot try to close a socket that was never
     * opened.
     */
    private WebSocket session;
    private final Gson gson = DCClientUtils.buildDCGson();

    public DCWebsocketAuth(SMAuthProcessInteractive<SMAuthInfo> authProcess) {
        this.authProcess = authProcess;
    }

    @Override
    public void onOpen(WebSocket session) {
        this.session = session;
        super.onOpen(session);
    }

    @Override
    protected void closed(int statusCode, String reason) {
        log.debug("Authentication websocket closed: " + reason);
    }

    @Override
    protected void error(Throwable thr) {
        log.error("Error during auth websocket connection: " + thr.getMessage(), thr);
        authProcess.setError(thr);
    }

    @Override
    protected void text(String s) {
        log.debug("Auth event received");
        if (s.startsWith(DCClientUtils.WS_ERROR_PREFIX)) {
            authProcess.setError(new DBException(s));
            return;
        }
        var event = gson.fromJson(s, WSAuthEvent.class);
        SMAuthInfo authInfo = event.getAuthInfo();
        authProcess.setResult(authInfo);

        // A result is set for every event, including in-progress ones, so the process also sees
        // intermediate states.
        if (authInfo.getAuthStatus() != SMAuthStatus.IN_PROGRESS && session != null) {
            if (isOpen()) {
                close(session);
            }
        }
    }
}
