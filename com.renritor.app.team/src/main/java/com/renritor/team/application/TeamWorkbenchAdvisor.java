/*
 * Configures the team workbench: it adds to the parent's hidden preference pages, opens team
 * window advisors, and offers static exits for a deleted, disabled or session-closed user. Each
 * exit shows a warning box with no parent shell, and then forceShutdown cancels tasks, closes
 * transactions and editors, and ends the process. The initialize, preStartup and isWizardAllowed
 * overrides only delegate to the parent.
 */
package com.renritor.team.application;

import com.renritor.application.ApplicationWorkbenchAdvisorPro;
import com.renritor.team.application.internal.TeamAppMessages;

import org.eclipse.swt.SWT;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.app.DBPApplication;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.app.standalone.ApplicationWorkbenchAdvisor;
import org.jkiss.utils.ArrayUtils;

public class TeamWorkbenchAdvisor extends ApplicationWorkbenchAdvisorPro {

    private static final Log log = Log.getLog(TeamWorkbenchAdvisor.class);

    /**
     * Each entry is a slash-separated path of preference page ids leading to the page that is
     * hidden.
     */
    private static final String[] EXCLUDE_PREF_PAGES = {
        // Eclipse team sync pages
        "org.eclipse.ui.preferencePages.Workbench/org.eclipse.ui.preferencePages.Workspace/org.eclipse.team.ui.TeamPreferences",
        // Security
        "org.eclipse.ui.preferencePages.Workbench/com.renritor.ee.runtime.ui.preferencePages.page.security",
        // Debugger in SQL editors
        "org.jkiss.dbeaver.preferences.editors/org.jkiss.dbeaver.preferences.main.sqleditor/org.eclipse.debug.ui.DebugPreferencePage",
        "org.eclipse.ui.preferencePages.Workbench/org.eclipse.ui.preferencePages.Perspectives",
        "org.eclipse.ui.preferencePages.Workbench/org.eclipse.ui.preferencePages.Workspace",
        "org.jkiss.dbeaver.preferences.main.connections/org.jkiss.dbeaver.preferences.misc.qm/com.renritor.ee.qmdb.persistence"
    };

    public TeamWorkbenchAdvisor(final DBPApplication application) {
        super(application);
    }

    @Override
    public void initialize(IWorkbenchConfigurer configurer) {
        super.initialize(configurer);
    }

    @Override
    public void preStartup() {
        super.preStartup();
    }

    @Override
    protected String[] getExcludedPreferencePageIds() {
        // Appended to the parent's exclusions instead of replacing them.
        return ArrayUtils.concatArrays(super.getExcludedPreferencePageIds(), EXCLUDE_PREF_PAGES);
    }


    public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
        return new TeamWorkbenchWindowAdvisor(this, configurer);
    }

    @Override
    protected boolean isWizardAllowed(String wizardId) {
        return super.isWizardAllowed(wizardId);
    }

    /**
     * Never returns normally: the process exits once the warning box is dismissed.
     */
    public static void notifyUserDeletedAndShutdown() {
        UIUtils.showMessageBox(
            null,
            TeamAppMessages.dialog_user_deleted_title,
            TeamAppMessages.dialog_user_deleted_message,
            SWT.ICON_WARNING
        );
        forceShutdown();
    }

    /**
     * Shows the forced session-expired warning and then ends the process through forceShutdown,
     * the same as the other exits.
     */
    public static void notifyUserSessionClosedAndRestart() {
        UIUtils.showMessageBox(
            null,
            TeamAppMessages.dialog_session_expired_force_title,
            TeamAppMessages.dialog_session_expired_force_message,
            SWT.ICON_WARNING
        );
        forceShutdown();
    }

    /**
     * Exits with 1 after the cleanup steps and with -1 if any step throws, so the callers never
     * continue. The failure is logged before exiting.
     */
    private static void forceShutdown() {
        try {
            // Cancel running tasks, close active transactions and open editors
            ApplicationWorkbenchAdvisor.cancelRunningTasks(false);
            ApplicationWorkbenchAdvisor.closeActiveTransactions(true);
            IWorkbenchWindow window = UIUtils.getActiveWorkbenchWindow();
            ApplicationWorkbenchAdvisor.closeOpenEditors(window, false, false);
            System.exit(1);
        } catch (Throwable e) {
            log.error("Error while shutting down", e);
            System.exit(-1);
        }
    }

    /**
     * Shows the disabled-user warning and then ends the process through forceShutdown.
     */
    public static void notifyUserDisabledShutdown() {
        UIUtils.showMessageBox(
            null,
            TeamAppMessages.dialog_user_disabled_force_title,
            TeamAppMessages.dialog_user_disabled_force_message,
            SWT.ICON_WARNING
        );
        forceShutdown();
    }
}
