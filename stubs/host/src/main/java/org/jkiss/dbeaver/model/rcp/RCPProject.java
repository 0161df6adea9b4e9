// Stand-in for the host platform's project backed by an Eclipse project.
package org.jkiss.dbeaver.model.rcp;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.app.DBPProject;

public interface RCPProject extends DBPProject {

    @Nullable
    IProject getEclipseProject();

    @Nullable
    IContainer getRootResource();
}
