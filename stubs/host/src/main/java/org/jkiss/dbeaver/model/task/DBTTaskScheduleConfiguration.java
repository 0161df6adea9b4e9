// Stand-in for the host platform's schedule settings of a task, edited by the schedule dialog's configurators.
package org.jkiss.dbeaver.model.task;

import java.util.LinkedHashMap;
import java.util.Map;

public class DBTTaskScheduleConfiguration {

    public final Map<String, Object> properties = new LinkedHashMap<>();
}
