// Stand-in for the host platform's workbench advisor of the desktop application.
package org.jkiss.dbeaver.ui.app.standalone;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.ide.IDE;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.app.DBPApplication;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.registry.task.TaskRunJob;
import org.jkiss.dbeaver.runtime.DBWorkbench;

public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor {

    private static final Log log = Log.getLog(ApplicationWorkbenchAdvisor.class);
    public static final String PERSPECTIVE_ID = "stubs.host.perspective";

    protected final DBPApplication application;

    public ApplicationWorkbenchAdvisor(@NotNull DBPApplication application) {
        this.application = application;
    }

    @Override
    public void initialize(IWorkbenchConfigurer configurer) {
        super.initialize(configurer);
        configurer.setSaveAndRestore(true);
        IDE.registerAdapters();
    }

    @Override
    public String getInitialWindowPerspectiveId() {
        return PERSPECTIVE_ID;
    }

    @Override
    public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
        return new ApplicationWorkbenchWindowAdvisor(this, configurer);
    }

    @Override
    public void postStartup() {
        super.postStartup();
        PreferenceManager preferenceManager = PlatformUI.getWorkbench().getPreferenceManager();
        for (String pageId : getExcludedPreferencePageIds()) {
            preferenceManager.remove(pageId);
        }
    }

    @Override
    public boolean preShutdown() {
        if (!cancelRunningTasks(true) || !closeActiveTransactions(true)) {
            return false;
        }
        try {
            ResourcesPlugin.getWorkspace().save(true, null);
        } catch (CoreException e) {
            log.error("Error saving workspace", e);
        }
        return super.preShutdown();
    }

    /**
     * Returns no page IDs, so postStartup removes no preference page; the platform advisor returns
     * a list of Eclipse preference pages to hide.
     */
    @NotNull
    protected String[] getExcludedPreferencePageIds() {
        return new String[0];
    }

    protected boolean isWizardAllowed(@NotNull String wizardId) {
        return true;
    }

    public static boolean cancelRunningTasks(boolean confirm) {
        List<TaskRunJob> running = new ArrayList<>();
        for (Job job : Job.getJobManager().find(null)) {
            if (job instanceof TaskRunJob taskJob && job.getState() == Job.RUNNING) {
                running.add(taskJob);
            }
        }
        if (running.isEmpty()) {
            return true;
        }
        if (confirm && !MessageDialog.openQuestion(null, "Running tasks", running.size() + " task(s) are running. Cancel them and exit?")) {
            return false;
        }
        running.forEach(Job::cancel);
        return true;
    }

    public static boolean closeActiveTransactions(boolean force) {
        List<DBPDataSourceContainer> connected = new ArrayList<>();
        for (DBPProject project : DBWorkbench.getPlatform().getWorkspace().getProjects()) {
            if (project.isOpen()) {
                for (DBPDataSourceContainer dataSource : project.getDataSourceRegistry().getDataSources()) {
                    if (dataSource.isConnected()) {
                        connected.add(dataSource);
                    }
                }
            }
        }
        if (connected.isEmpty()) {
            return true;
        }
        if (!force && !MessageDialog.openQuestion(null, "Open connections", "Disconnect " + connected.size() + " connection(s) and roll back their open transactions?")) {
            return false;
        }
        for (DBPDataSourceContainer dataSource : connected) {
            try {
                dataSource.disconnect(new VoidProgressMonitor());
            } catch (Exception e) {
                log.error("Error disconnecting " + dataSource.getName(), e);
            }
        }
        return true;
    }

    public static void closeOpenEditors(@Nullable IWorkbenchWindow window, boolean save, boolean confirm) {
        IWorkbenchWindow[] windows = window != null ? new IWorkbenchWindow[] {window} : PlatformUI.getWorkbench().getWorkbenchWindows();
        for (IWorkbenchWindow w : windows) {
            for (IWorkbenchPage page : w.getPages()) {
                if (save && !confirm) {
                    page.saveAllEditors(false);
                }
                page.closeAllEditors(save && confirm);
            }
        }
    }
}
