/*
 * Reacts to a user-disabled event by running the advisor's disabled-user notification and shutdown
 * synchronously on the UI thread, so the calling thread waits for it to finish.
 */
package com.renritor.team.workspace.events;

import com.renritor.team.application.TeamWorkbenchAdvisor;

import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.websocket.WSEventHandler;
import org.jkiss.dbeaver.model.websocket.event.WSEvent;
import org.jkiss.dbeaver.model.websocket.event.WSUserDisabledEvent;
import org.jkiss.dbeaver.ui.UIUtils;

public class EventHandlerUserDisabled implements WSEventHandler<WSEvent> {
    private static final Log log = Log.getLog(EventHandlerUserDisabled.class);

    @Override
    public void handleEvent(WSEvent event) {
        // The handler accepts any WSEvent, so events of any other type return before logging.
        if (!(event instanceof WSUserDisabledEvent))
        {
            return;
        }
        log.debug(event.getTopicId() + " event handled");

        UIUtils.syncExec(TeamWorkbenchAdvisor::notifyUserDisabledShutdown);
    }

}
