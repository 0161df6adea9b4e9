/*
 * Shows a project's permission details on a workbench preference or property page. The workbench
 * hands the page its element through setElement, which stores it as an IProject, either directly
 * or through an adapter. When the content is built, a ProjectsFolder details panel is created, and
 * performDefaults then fills it. Filling happens only when the workspace resolves that project to
 * a RemoteProjectImpl. So setElement has to run before the content is created.
 */
package com.renritor.team.ui.admin.pref;

import com.renritor.remote.workspace.RemoteProjectImpl;
import com.renritor.team.ui.admin.ProjectsFolder;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.IWorkbenchPropertyPage;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.app.DBPPlatformDesktop;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.preferences.AbstractPrefPage;

public class PrefPageProjectPermissions extends AbstractPrefPage implements IWorkbenchPreferencePage, IWorkbenchPropertyPage {

    public static final String PAGE_ID = "com.renritor.preferences.projectPermissions"; //$NON-NLS-1$

    private IProject project;
    private ProjectsFolder projectsFolder;

    public PrefPageProjectPermissions() {
        setDescription("Project permissions");
    }


    @Override
    public void init(IWorkbench workbench) {

    }

    @Override
    protected Control createPreferenceContent(Composite parent) {
        Composite composite = UIUtils.createComposite(parent, 1);
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));

        // The folder and its details panel must exist before performDefaults runs, because
        // performDefaults writes into them.
        projectsFolder = new ProjectsFolder(null);
        projectsFolder.createDetailsPanel(composite);

        // Reuses the defaults path so the initial display and a later Restore Defaults load the
        // same data.
        performDefaults();

        return composite;
    }

    @Override
    protected void performDefaults() {
        DBPProject projectMeta = getProjectMeta();
        // For any other project type the panel stays empty.
        if (projectMeta instanceof RemoteProjectImpl) {
            RemoteProjectImpl remoteProject = (RemoteProjectImpl) projectMeta;
            projectsFolder.setCurrentProject(remoteProject);
            projectsFolder.fillDetailsPanel(remoteProject.getRMProject());
        }

        super.performDefaults();
    }

    /**
     * Resolves the workspace project for the IProject stored by setElement.
     */
    private DBPProject getProjectMeta() {
        return DBPPlatformDesktop.getInstance().getWorkspace().getProject(project);
    }

    @Override
    public boolean performOk() {
        return super.performOk();
    }

    @Override
    public IAdaptable getElement() {
        return project;
    }

    @Override
    public void setElement(IAdaptable element) {
        if (element instanceof IProject) {
            project = (IProject)element;
        } else {
            project = DBUtils.getAdapter(IProject.class, element);
        }
    }
}
