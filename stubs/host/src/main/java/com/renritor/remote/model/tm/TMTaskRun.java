// Stand-in for the maker's task manager model: a run of a task kept on the server.
package com.renritor.remote.model.tm;

import org.jkiss.dbeaver.model.task.DBTTaskRun;

public class TMTaskRun extends DBTTaskRun {
}
