/*
 * Completes a pending OAuth wait when the server reports that the authorization callback arrived.
 * A future stored earlier as a session attribute is looked up under a name derived from the OAuth
 * state. It is either completed with the access token fetched from the security controller or
 * failed with the reported error. The attribute is removed on every path that reaches the try
 * block, so each state is answered at most once.
 */
package com.renritor.team.workspace.events;

import com.renritor.model.auth.SMOAuthExternalTokenCollector;
import com.renritor.model.db.oauth.DBOAuthUtils;
import com.renritor.model.security.SMControllerProvider;
import com.renritor.model.websocket.event.WSOAuthCodeEvent;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.app.DBPWorkspace;
import org.jkiss.dbeaver.model.auth.SMSession;
import org.jkiss.dbeaver.model.auth.SMSessionPersistent;
import org.jkiss.dbeaver.model.websocket.WSEventHandler;
import org.jkiss.dbeaver.runtime.DBWorkbench;

public class EventHandlerOAuthCallbackReceived implements WSEventHandler<WSOAuthCodeEvent> {

    private static final Log log = Log.getLog(EventHandlerOAuthCallbackReceived.class);

    @Override
    public void handleEvent(WSOAuthCodeEvent event) {
        DBPWorkspace workspace = DBWorkbench.getPlatform().getWorkspace();
        SMSession workspaceSession = workspace.getWorkspaceSession();
        // If any required piece is missing (the session, the controller provider, the token
        // collector or the persistent session), the handler ends silently. Any waiting future is
        // then left uncompleted.
        if (workspaceSession == null) {
            return;
        }
        if (!(workspace instanceof SMControllerProvider controllerProvider)) {
            return;
        }
        if (!(controllerProvider.getSecurityController() instanceof SMOAuthExternalTokenCollector collector)) {
            return;
        }

        SMSessionPersistent sessionPersistent = DBUtils.getAdapter(SMSessionPersistent.class, workspaceSession);
        if (sessionPersistent == null) {
            return;
        }

        String attrId = DBOAuthUtils.getStateAttributeName(event.getState());

        // The cast is unchecked, so the attribute is taken to hold a future of String.
        CompletableFuture<String> future = (CompletableFuture<String>) sessionPersistent.getAttribute(attrId);
        if (future == null) {
            log.error("Future is not found for state " + event.getState());
            return;
        }
        try {
            if (event.isError()) {
                future.completeExceptionally(new IOException(event.getMessage()));
                return;
            }

            String token = collector.getOAuthAccessToken(event.getState());
            future.complete(token);
        } catch (DBException e) {
            log.error("Error retrieving token for connecting to database", e);
            // Failing the future hands the controller's error to whoever waits on it, instead of
            // leaving that caller pending.
            future.completeExceptionally(e);
        } finally {
            sessionPersistent.removeAttribute(attrId);
        }
    }
}
