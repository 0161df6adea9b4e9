// Stand-in for the host platform's progress monitor over an Eclipse monitor.
package org.jkiss.dbeaver.model.runtime;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class DefaultProgressMonitor implements DBRProgressMonitor {

    private final IProgressMonitor nestedMonitor;

    public DefaultProgressMonitor(IProgressMonitor nestedMonitor) {
        this.nestedMonitor = nestedMonitor == null ? new NullProgressMonitor() : nestedMonitor;
    }

    @Override
    public void beginTask(String name, int totalWork) {
        nestedMonitor.beginTask(name, totalWork);
    }

    @Override
    public void subTask(String name) {
        nestedMonitor.subTask(name);
    }

    @Override
    public void worked(int work) {
        nestedMonitor.worked(work);
    }

    @Override
    public void done() {
        nestedMonitor.done();
    }

    @Override
    public boolean isCanceled() {
        return nestedMonitor.isCanceled();
    }
}
