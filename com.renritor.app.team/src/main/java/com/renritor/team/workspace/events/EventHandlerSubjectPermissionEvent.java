/*
 * Handles a subject permission change by warning the user and restarting the workbench. The
 * warning, the cancelling of event handler jobs and the restart all run in one synchronous UI
 * block, so the calling thread waits until the dialog is closed and the restart has been
 * requested.
 */
package com.renritor.team.workspace.events;

import com.renritor.team.ui.internal.TeamMessages;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.ui.PlatformUI;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.websocket.WSEventHandler;
import org.jkiss.dbeaver.model.websocket.event.WSEventController;
import org.jkiss.dbeaver.model.websocket.event.permissions.WSSubjectPermissionEvent;
import org.jkiss.dbeaver.ui.UIUtils;

public class EventHandlerSubjectPermissionEvent implements WSEventHandler<WSSubjectPermissionEvent> {
    private static final Log log = Log.getLog(EventHandlerSubjectPermissionEvent.class);


    @Override
    public void handleEvent(WSSubjectPermissionEvent event) {
        log.debug(event.getTopicId() + " event handled");
        UIUtils.syncExec(() -> {
            UIUtils.showMessageBox(
                    null,
                    TeamMessages.event_handler_permission_changed_warning_title,
                    TeamMessages.event_handler_permission_changed_warning_message, SWT.ICON_WARNING
            );
            // Running event handler jobs are cancelled only after the user has dismissed the
            // warning, and before the restart.
            cancelEventHandlerJobs();
            PlatformUI.getWorkbench().restart();
        });
    }

    private static void cancelEventHandlerJobs() {
        // Each job in the event handler family is cancelled and then joined in turn, so with n
        // jobs the total wait is bounded by n times the join timeout.
        Job[] jobs = Job.getJobManager().find(WSEventController.JOB_EVENT_HANDLER_FAMILY);
        for (Job job : jobs) {
            job.cancel();
            try {
                //Wait up to 100ms for the job to finish
                job.join(100, null);
            } catch (InterruptedException e) {
                // Restoring the interrupt flag keeps the interruption visible to the caller. The
                // loop then goes on to the next job.
                Thread.currentThread().interrupt();
                log.warn("Interrupted while waiting for CloudBeaver job to finish", e);
            }
        }
    }
}
