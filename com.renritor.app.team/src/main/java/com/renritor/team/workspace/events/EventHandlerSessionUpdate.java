/*
 * Reacts to session-related websocket events. An expired session triggers the user notification
 * and restart. A socket-connected event tells the team workspace that its event client is ready
 * for the event's application run id. An expired access token refreshes the remote session
 * credentials while the workspace event client's connection is paused, then resumes it. A static
 * flag shared by every instance lets only one refresh run at a time, and expiry events that arrive
 * during a refresh are dropped rather than queued.
 */
package com.renritor.team.workspace.events;

import com.renritor.model.auth.SMSessionRemote;
import com.renritor.remote.event.client.EventsClient;
import com.renritor.team.application.TeamWorkbenchAdvisor;
import com.renritor.team.workspace.TeamWorkspaceImpl;

import java.util.concurrent.atomic.AtomicBoolean;

import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.app.DBPWorkspace;
import org.jkiss.dbeaver.model.auth.SMSession;
import org.jkiss.dbeaver.model.websocket.WSEventHandler;
import org.jkiss.dbeaver.model.websocket.event.session.WSAbstractSessionEvent;
import org.jkiss.dbeaver.model.websocket.event.session.WSSocketConnectedEvent;
import org.jkiss.dbeaver.runtime.DBWorkbench;

public class EventHandlerSessionUpdate implements WSEventHandler<WSAbstractSessionEvent> {

    private static final Log log = Log.getLog(EventHandlerSessionUpdate.class);

    /**
     * True while a token refresh is running. It is static, so it is shared across every handler
     * instance and every thread.
     */
    private static final AtomicBoolean REFRESH_IN_PROGRESS = new AtomicBoolean(false);

    @Override
    public void handleEvent(WSAbstractSessionEvent event) {
        log.debug(event.getId() + ':' + event.getTopicId() + " event handled");
        if ("cb_session_expired".equals(event.getId())) {
            TeamWorkbenchAdvisor.notifyUserSessionClosedAndRestart();
        } else if (event instanceof WSSocketConnectedEvent) {
            TeamWorkspaceImpl teamWorkspace = DBUtils.getAdapter(TeamWorkspaceImpl.class, DBWorkbench.getPlatform().getWorkspace());
            if (teamWorkspace != null) {
                teamWorkspace.markEventClientReady(((WSSocketConnectedEvent) event).getApplicationRunId());
            }
        } else if ("cb_access_token_expired".equals(event.getId())) {
            DBPWorkspace workspace = DBWorkbench.getPlatform().getWorkspace();

            SMSession session = workspace.getWorkspaceSession();
            // With no session, or a session that has no remote form, there is nothing to refresh,
            // and the flag is never touched on these paths.
            if (session == null) {
                return;
            }
            SMSessionRemote remoteSession = DBUtils.getAdapter(SMSessionRemote.class, session);
            if (remoteSession == null) {
                return;
            }
            // Only the caller that flips the flag from false to true goes on. For example, two
            // expiry events arriving together give one refresh and one skipped event.
            if (!REFRESH_IN_PROGRESS.compareAndSet(false, true)) {
                log.debug("Refresh already in progress, skip event");
                return;
            }
            synchronized (REFRESH_IN_PROGRESS) {
                TeamWorkspaceImpl teamWorkspace = DBUtils.getAdapter(TeamWorkspaceImpl.class, workspace);
                if (teamWorkspace != null) {
                    EventsClient eventClient = teamWorkspace.getEventClient();
                    if (eventClient != null) {
                        // The connection stays paused while the credentials are refreshed. The
                        // client is fetched again below rather than reused.
                        eventClient.setPauseConnection(true);
                    }
                }
                log.debug("Remote session refresh initiated by event");
                try {
                    remoteSession.getRemoteCredentialsProvider().refreshSMSession();
                } catch (Throwable e) {
                    log.error("Failed to refresh remote session", e);
                }

                if (teamWorkspace != null) {
                    EventsClient eventClient = teamWorkspace.getEventClient();
                    if (eventClient != null) {
                        eventClient.setPauseConnection(false);
                    }
                }
                // Cleared last, so that a later expiry event can start a new refresh.
                REFRESH_IN_PROGRESS.set(false);
            }
        }
    }
}
