// Stand-in for the maker's task manager model: the server's runs of one task.
package com.renritor.remote.model.tm;

public class TMTaskRuns {

    private String taskId;
    private TMTaskRun[] runs;

    public String getTaskId() {
        return taskId;
    }

    public TMTaskRun[] getRuns() {
        return runs != null ? runs : new TMTaskRun[0];
    }
}
