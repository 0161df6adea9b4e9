/*
 * Prepares the team edition's workbench window. Before the window opens, it lets the workspace
 * authenticate and loads its projects, and exits the process with a cancel or internal-error code
 * if loading fails. After a window is restored, it closes editors whose files can no longer be
 * resolved. It also appends the server ID to the title when the session is remote.
 */
package com.renritor.team.application;

import com.renritor.application.ApplicationWorkbenchWindowAdvisorPro;
import com.renritor.model.auth.SMSessionRemote;
import com.renritor.team.ui.TeamAuthUI;
import com.renritor.team.ui.internal.TeamMessages;
import com.renritor.team.workspace.TeamWorkspaceImpl;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.app.DBPWorkspace;
import org.jkiss.dbeaver.model.auth.SMSession;
import org.jkiss.dbeaver.runtime.DBInterruptedException;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.utils.CommonUtils;

public class TeamWorkbenchWindowAdvisor extends ApplicationWorkbenchWindowAdvisorPro {

    private static final Log log = Log.getLog(TeamWorkbenchWindowAdvisor.class);

    public TeamWorkbenchWindowAdvisor(TeamWorkbenchAdvisor advisor, IWorkbenchWindowConfigurer configurer) {
        super(advisor, configurer);
    }

    @Override
    public void preWindowOpen() {
        DBPWorkspace workspace = DBWorkbench.getPlatform().getWorkspace();
        // Only a team workspace carries this flag, and it is set before initializeProjects runs;
        // other workspace types skip the step.
        if (workspace instanceof TeamWorkspaceImpl tw) {
            tw.markReadyToAuthenticate();
        }

        try {
            workspace.initializeProjects();
        } catch (DBException e) {
            // An interruption anywhere in the cause chain means the user cancelled the launch, so
            // the process exits with the cancel code and no error dialog.
            if (CommonUtils.hasCause(e, DBInterruptedException.class)) {
                log.debug("App launch interrupted by user");
                System.exit(TeamConstants.ERROR_CODE_CANCEL);
            }
            // Any other failure is shown to the user and then ends the process, so
            // super.preWindowOpen is reached only after the projects have loaded.
            DBWorkbench.getPlatformUI().showError(TeamMessages.workbench_window_init_error_title, null, e);
            System.exit(TeamConstants.ERROR_CODE_INTERNAL_ERROR);
        }

        super.preWindowOpen();
    }

    @Override
    public void postWindowRestore() throws WorkbenchException {
        // The standard restore runs first so that the active page holds the restored editor
        // references before they are checked.
        super.postWindowRestore();

        // Kick nasty editors
        IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
        IWorkbenchWindow window = configurer.getWindow();
        IWorkbenchPage activePage = window.getActivePage();
        IEditorReference[] editorReferences = activePage.getEditorReferences();
        List<IEditorReference> brokenEditors = new ArrayList<>();
        for (IEditorReference er : editorReferences) {
            // Only editors saved through the platform's file editor input factory are checked, and
            // every other editor stays open.
            if ("org.eclipse.ui.part.FileEditorInputFactory".equals(er.getFactoryId()) ) {
                IEditorInput editorInput = er.getEditorInput();
                if (editorInput instanceof IFileEditorInput) {
                    IFile file = ((IFileEditorInput) editorInput).getFile();
                    try {
                        // The returned URI is unused: the call only tests whether the file still
                        // resolves, and any exception marks the editor for closing.
                        file.getLocationURI();
                    } catch (Exception e) {
                        log.debug("Close editor " + er.getName() + ": " + e.getMessage());
                        brokenEditors.add(er);
                    }
                }
            }
        }
        if (!brokenEditors.isEmpty()) {
            // Passing false closes the editors without asking to save them.
            activePage.closeEditors(brokenEditors.toArray(new IEditorReference[0]), false);
        }
    }


    @Override
    protected String computeTitle() {
        String title = super.computeTitle();
        // Append server ID
        SMSession session = DBWorkbench.getPlatform().getWorkspace().getWorkspaceSession();
        // Only a remote session names a server; for any other session the superclass title is
        // returned unchanged.
        if (session instanceof SMSessionRemote sr) {
            title += " @" + TeamAuthUI.stripServerURL(sr.getServerApi().getServerId());
        }
        return title;
    }
}
