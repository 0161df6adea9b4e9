// Stand-in for the host platform's record of one run of a task.
package org.jkiss.dbeaver.model.task;

import java.util.Date;

public class DBTTaskRun {

    private String id;
    private Date startTime;
    private long duration;
    private String errorMessage;

    protected DBTTaskRun() {
    }

    public DBTTaskRun(String id, Date startTime, long duration, String errorMessage) {
        this.id = id;
        this.startTime = startTime;
        this.duration = duration;
        this.errorMessage = errorMessage;
    }

    public String getId() {
        return id;
    }

    public Date getStartTime() {
        return startTime;
    }

    public long getRunDuration() {
        return duration;
    }

    public boolean isRunSuccess() {
        return errorMessage == null;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
