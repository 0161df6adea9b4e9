// Stand-in for the host platform's listener of the workspace's projects.
package org.jkiss.dbeaver.model.app;

public interface DBPProjectListener {

    default void handleProjectAdd(DBPProject project) {
    }

    default void handleProjectRemove(DBPProject project) {
    }

    default void handleProjectUpdate(DBPProject project) {
    }
}
