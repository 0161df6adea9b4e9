/*
 * When the server reports a finished task, finds the task in the project named by the event and
 * asks that project's task manager to update the task's configuration. The lookups run on the
 * calling thread, while the update is posted asynchronously to the UI thread, where a failure is
 * shown as an error dialog. An unknown project is ignored.
 */
package com.renritor.team.workspace.events;

import com.renritor.team.ui.internal.TeamMessages;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.task.DBTTask;
import org.jkiss.dbeaver.model.websocket.WSEventHandler;
import org.jkiss.dbeaver.model.websocket.event.WSTaskFinishedEvent;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.UIUtils;

public class EventHandlerTask implements WSEventHandler<WSTaskFinishedEvent> {
    private static final Log log = Log.getLog(EventHandlerTask.class);

    @Override
    public void handleEvent(WSTaskFinishedEvent event) {
        log.debug("Task executed: " + event.getTopicId() + " event handled");

        DBPProject project = DBWorkbench.getPlatform().getWorkspace().getProjectById(event.getProjectId());
        if (project != null) {
            // The task is resolved before posting, so the UI runnable only captures the result. A
            // null task makes the runnable do nothing.
            DBTTask task = project.getTaskManager().getTaskById(event.getTaskId());

            UIUtils.asyncExec(() -> {
                try {
                    if (task != null) {
                        project.getTaskManager().updateTaskConfiguration(task);
                    }
                } catch (DBException e) {
                    // Only DBException is caught. It is reported to the user instead of being
                    // propagated.
                    DBWorkbench.getPlatformUI().showError(
                        TeamMessages.task_update_error_title,
                        TeamMessages.task_update_error_message, e);
                }
            });
        }
    }
}
