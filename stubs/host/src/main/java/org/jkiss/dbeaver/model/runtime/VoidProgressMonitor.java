// Stand-in for the host platform's progress monitor that reports nowhere.
package org.jkiss.dbeaver.model.runtime;

import org.eclipse.core.runtime.NullProgressMonitor;

public class VoidProgressMonitor extends DefaultProgressMonitor {

    public VoidProgressMonitor() {
        super(new NullProgressMonitor());
    }
}
