// Stand-in for the host platform's job that loads data in the background and hands it to a visualizer.
package org.jkiss.dbeaver.ui;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.jkiss.dbeaver.model.runtime.AbstractJob;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.load.AbstractLoadService;

public class LoadingJob<RESULT> extends AbstractJob {

    public interface Visualizer<RESULT> {

        void visualizeLoading();

        void completeLoading(RESULT result, Throwable error);
    }

    private final AbstractLoadService<RESULT> loadService;
    private final Visualizer<RESULT> visualizer;

    public LoadingJob(AbstractLoadService<RESULT> loadService, Visualizer<RESULT> visualizer) {
        super(loadService.getServiceName());
        this.loadService = loadService;
        this.visualizer = visualizer;
        setUser(false);
    }

    public static <RESULT> LoadingJob<RESULT> createService(AbstractLoadService<RESULT> loadService, Visualizer<RESULT> visualizer) {
        return new LoadingJob<>(loadService, visualizer);
    }

    @Override
    public boolean belongsTo(Object family) {
        return family == loadService.getFamily();
    }

    @Override
    protected IStatus run(DBRProgressMonitor monitor) {
        // visualizeLoading runs only once here, before the load starts; the platform job instead
        // schedules a separate UI job that keeps calling it at short intervals until loading
        // finishes.
        UIUtils.asyncExec(visualizer::visualizeLoading);
        RESULT result = null;
        Throwable error = null;
        try {
            result = loadService.evaluate(monitor);
        } catch (InvocationTargetException e) {
            error = e.getTargetException() != null ? e.getTargetException() : e;
        } catch (InterruptedException e) {
            return Status.CANCEL_STATUS;
        }
        if (monitor.isCanceled()) {
            return Status.CANCEL_STATUS;
        }
        RESULT finalResult = result;
        Throwable finalError = error;
        UIUtils.asyncExec(() -> visualizer.completeLoading(finalResult, finalError));
        return Status.OK_STATUS;
    }
}
