/*
 * Shows the remote projects as a list with a details panel, and lets an administrator view and
 * change which users and teams can reach the selected project. The base list folder calls
 * loadObjects to fill the list and isObjectMatches to filter it. When a project is picked,
 * fillDetailsPanel fills the read-only fields and the access table, and records the project in
 * currentProject and its grants in projectGrants. The Add and Remove toolbar actions work on that
 * shared state, then call fillDetailsPanel again so the table is reread from the server after each
 * change.
 */
package com.renritor.team.ui.admin;

import com.renritor.remote.workspace.RemoteProjectImpl;
import com.renritor.team.model.TeamManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IWorkbenchPart;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBIcon;
import org.jkiss.dbeaver.model.DBPImage;
import org.jkiss.dbeaver.model.auth.SMObjectType;
import org.jkiss.dbeaver.model.rm.RMProject;
import org.jkiss.dbeaver.model.rm.RMProjectType;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.security.SMObjectPermissionsGrant;
import org.jkiss.dbeaver.model.security.SMSubjectType;
import org.jkiss.dbeaver.model.security.user.SMSubject;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.DBeaverIcons;
import org.jkiss.dbeaver.ui.UIIcon;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.controls.ListContentProvider;
import org.jkiss.utils.CommonUtils;

/**
 * Projects folder
 */
public class ProjectsFolder extends ObjectListFolder<RMProject> {

    private static final Log log = Log.getLog(ProjectsFolder.class);

    private Text projectId;
    private Text projectName;
    private Text projectDescription;
    private TableViewer accessViewer;

    /**
     * The project whose access is being edited; set by setCurrentProject and by every
     * fillDetailsPanel call, and read by both toolbar actions.
     */
    private RMProject currentProject;
    /**
     * Grants last read for currentProject; addSubjectAccess uses their subject IDs to hide
     * existing grantees from the selection dialog.
     */
    private List<SMObjectPermissionsGrant> projectGrants;

    public ProjectsFolder(IWorkbenchPart part) {
        super(part);

    }

    public void setCurrentProject(RemoteProjectImpl currentProject) {
        this.currentProject = currentProject.getRMProject();
    }

    /**
     * Copies the fetched projects into a new list, so sorting does not touch the collection
     * TeamManager returned, then orders them by name ignoring case: "alpha", "Beta", "gamma"
     * rather than "Beta", "alpha", "gamma".
     */
    @Override
    protected Collection<RMProject> loadObjects(DBRProgressMonitor monitor) throws DBException {
        List<RMProject> projects = new ArrayList<>(
                TeamManager.getInstance().getProjects(null)
        );
        projects.sort((o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));
        return projects;
    }

    @Override
    protected DBPImage getObjectImage(RMProject item) {
        return DBIcon.PROJECT;
    }

    /**
     * Case-insensitive substring match on the display name: "prod" matches "Production", and an
     * empty search string matches every project because any string contains "".
     */
    @Override
    protected boolean isObjectMatches(RMProject element, String searchString) {
        return element.getDisplayName().toUpperCase().contains(searchString.toUpperCase());
    }

    /**
     * Builds the panel once: three read-only text fields filled later by fillDetailsPanel, and a
     * multi-select table of grants with Add and Remove toolbar buttons.
     */
    @Override
    public void createDetailsPanel(Composite parent) {
        Composite main = UIUtils.createComposite(parent, 1);
        main.setLayoutData(new GridData(GridData.FILL_BOTH));
        {
            Composite infoPanel = UIUtils.createTitledComposite(main, "Information", 2, GridData.FILL_HORIZONTAL);
            infoPanel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING));
            projectId = UIUtils.createLabelText(infoPanel, "Project ID", null, SWT.READ_ONLY | SWT.BORDER);
            projectName = UIUtils.createLabelText(infoPanel, "Project name", null, SWT.READ_ONLY | SWT.BORDER);
            projectDescription = UIUtils.createLabelText(infoPanel, "Description", null, SWT.READ_ONLY | SWT.BORDER);
        }
        {
            Composite subjectsPanel = UIUtils.createTitledComposite(main, "Access", 1, GridData.FILL_HORIZONTAL);
            subjectsPanel.setLayoutData(new GridData(GridData.FILL_BOTH));
            this.accessViewer = new TableViewer(subjectsPanel, SWT.MULTI);
            accessViewer.getTable().setLayoutData(new GridData(GridData.FILL_BOTH));
            accessViewer.setContentProvider(new ListContentProvider());
            accessViewer.setLabelProvider(
                new ColumnLabelProvider() {
                    @Override
                    public String getText(Object element) {
                        // Each row is one grant, labelled by its subject ID.
                        return ((SMObjectPermissionsGrant) element).getSubjectId();
                    }

                    @Override
                    public Image getImage(Object element) {
                        // A user-type subject gets the single-user icon; any other subject type
                        // gets the group icon.
                        DBIcon icon = ((SMObjectPermissionsGrant) element).getSubjectType() == SMSubjectType.user ? DBIcon.TREE_USER : DBIcon.TREE_USER_GROUP;
                        return DBeaverIcons.getImage(icon);
                    }
                });

            ToolBar subjectsToolbar = new ToolBar(subjectsPanel, SWT.RIGHT | SWT.HORIZONTAL);
            UIUtils.createToolItem(subjectsToolbar, "Add", "Add", UIIcon.ADD, SelectionListener.widgetSelectedAdapter(e -> addSubjectAccess()));
            // Remove passes only the subject IDs of the selected grants, so several rows can be
            // revoked in one call.
            ToolItem removeSubjectItem = UIUtils.createToolItem(subjectsToolbar, "Remove", "Remove", UIIcon.DELETE, SelectionListener.widgetSelectedAdapter(e -> {
                List<SMObjectPermissionsGrant> grants = accessViewer.getStructuredSelection().toList();
                removeSubjectAccess(grants.stream().map(SMObjectPermissionsGrant::getSubjectId).collect(Collectors.toList()));
            }));
            // Remove starts disabled and is enabled only while the table has a selection, so
            // removeSubjectAccess is never reached with an empty list from this button.
            removeSubjectItem.setEnabled(false);
            accessViewer.addSelectionChangedListener(event -> removeSubjectItem.setEnabled(!event.getSelection().isEmpty()));
        }
    }

    @Override
    public void fillDetailsPanel(RMProject object) {
        // Recording the project here lets the toolbar actions act on it and re-run this method
        // after a change.
        this.currentProject = object;
        projectId.setText(object.getId());
        projectName.setText(object.getName());
        // notEmpty turns a missing description into an empty string before it reaches the text
        // field.
        projectDescription.setText(CommonUtils.notEmpty(object.getDescription()));

        // Clears the grants and the table before the grants are fetched, so a read failure leaves
        // them empty rather than holding the previous project's subjects.
        projectGrants = Collections.emptyList();
        accessViewer.setInput(projectGrants);
        try {
            projectGrants = TeamManager.getInstance().getProjectGrants(object.getId());
            accessViewer.setInput(projectGrants);
        } catch (DBException e) {
            // On failure the error is shown and the table stays empty, because the grants were
            // cleared before the read.
            DBWorkbench.getPlatformUI().showError(TeamAdminMessages.projects_read_error_title, null, e);
        }
    }

    /**
     * Grants access on shared projects only; any other project type gets an error box and nothing
     * is changed.
     */
    private void addSubjectAccess() {
        if (currentProject.getType() != RMProjectType.SHARED) {
            UIUtils.showMessageBox(accessViewer.getTable().getShell(), TeamAdminMessages.private_project_title, TeamAdminMessages.private_project_access_message, SWT.ICON_ERROR);
            return;
        }
        SelectSubjectDialog dialog = new SelectSubjectDialog(accessViewer.getTable().getShell(), SelectSubjectDialog.SubjectType.ALL);
        // Subjects that already hold a grant are excluded, so the dialog offers only subjects
        // without access; this must be set before open() because the dialog builds its list while
        // opening.
        dialog.setExcludeSubjects(
            projectGrants.stream()
                .map(SMObjectPermissionsGrant::getSubjectId)
                .collect(Collectors.toList()));
        if (dialog.open() == IDialogConstants.OK_ID) {
            List<SMSubject> selectedSubjects = dialog.getSelectedSubjects();
            if (selectedSubjects == null) {
                // Nothing was selected in the dialog
                return;
            }
            // Only the chosen subjects are passed: the call replaces the permissions of each subject
            // it is given, so existing grantees keep theirs.
            Set<String> newSubjectIds = selectedSubjects.stream().map(SMSubject::getSubjectId).collect(Collectors.toSet());
            try {
                // Every chosen subject is given the single "project-resource-view" permission on
                // this project.
                TeamManager.getInstance().getAdminController().setObjectPermissions(Collections.singleton(currentProject.getId()),
                    SMObjectType.project,
                    newSubjectIds,
                    Collections.singleton("project-resource-view"),
                    TeamManager.getInstance().getCurrentUserId());
            } catch (DBException e) {
                DBWorkbench.getPlatformUI().showError(TeamAdminMessages.project_permissions_change_error_title, null, e);
            }
            // Rereads the grants even when the change failed, so the table shows the server's
            // current state either way.
            fillDetailsPanel(currentProject);
        }
    }

    /**
     * Asks for confirmation, then revokes access for the given subjects. The message lists the
     * subject IDs joined by spaces, so ["u1", "team1"] appears as "u1 team1".
     */
    private void removeSubjectAccess(List<String> subjectIds) {
        if (!UIUtils.confirmAction(accessViewer.getTable().getShell(),
            TeamAdminMessages.subject_access_remove_confirm_title,
            NLS.bind(TeamAdminMessages.subject_access_remove_confirm_message, currentProject.getDisplayName(), String.join(" ", subjectIds)))) {
            return;
        }
        try {
            // An empty permission set replaces each listed subject's permissions on this project
            // with none, which removes their access.
            TeamManager.getInstance().getAdminController().setObjectPermissions(Collections.singleton(currentProject.getId()),
                SMObjectType.project,
                new HashSet<>(subjectIds),
                Collections.emptySet(),
                TeamManager.getInstance().getCurrentUserId());
        } catch (DBException e) {
            DBWorkbench.getPlatformUI().showError(TeamAdminMessages.project_permissions_change_error_title, null, e);
        }
        // Refreshes the table whether or not the change succeeded; a cancelled confirmation
        // returns earlier and leaves it untouched.
        fillDetailsPanel(currentProject);
    }
}
