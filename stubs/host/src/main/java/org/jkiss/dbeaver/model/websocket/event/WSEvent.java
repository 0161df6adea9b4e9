// Stand-in for the host platform's server event: one JSON message of the events socket.
package org.jkiss.dbeaver.model.websocket.event;

public abstract class WSEvent {

    private String id;
    private String topicId;
    private String projectId;

    public String getId() {
        return id;
    }

    public String getTopicId() {
        return topicId != null ? topicId : id;
    }

    public String getProjectId() {
        return projectId;
    }
}
