// Stand-in for the host platform's context that runs tasks with progress.
package org.jkiss.dbeaver.model.runtime;

public interface DBRRunnableContext {
}
