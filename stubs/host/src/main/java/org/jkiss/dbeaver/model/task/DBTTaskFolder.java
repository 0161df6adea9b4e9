// Stand-in for the host platform's folder of tasks.
package org.jkiss.dbeaver.model.task;

import org.jkiss.code.NotNull;

public interface DBTTaskFolder {

    @NotNull
    String getName();
}
