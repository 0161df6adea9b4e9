// Stand-in for the host platform's server event: a run of a project's task finished on the server.
package org.jkiss.dbeaver.model.websocket.event;

public class WSTaskFinishedEvent extends WSEvent {

    private String taskId;

    public String getTaskId() {
        return taskId;
    }
}
