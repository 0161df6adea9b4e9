// Stand-in for the host platform's queue that runs tasks in order on the UI thread once the workbench runs.
package org.jkiss.dbeaver.ui;

import java.util.ArrayDeque;
import java.util.Queue;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.PlatformUI;

public class UIExecutionQueue {

    private static final Queue<Runnable> pending = new ArrayDeque<>();

    private static final Job flushJob = new Job("Wait for the workbench") {
        @Override
        protected IStatus run(IProgressMonitor monitor) {
            if (!flush()) {
                schedule(200);
            }
            return Status.OK_STATUS;
        }
    };

    static {
        flushJob.setSystem(true);
    }

    public static void queueExec(Runnable runnable) {
        synchronized (pending) {
            pending.add(runnable);
        }
        if (!flush()) {
            flushJob.schedule(200);
        }
    }

    private static boolean flush() {
        if (!PlatformUI.isWorkbenchRunning()) {
            return false;
        }
        synchronized (pending) {
            for (Runnable runnable = pending.poll(); runnable != null; runnable = pending.poll()) {
                UIUtils.asyncExec(runnable);
            }
        }
        return true;
    }
}
