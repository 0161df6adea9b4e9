/*
 * Modal dialog that lists the shared remote projects, minus any excluded by ID, and returns the
 * ones the user selects. Callers set the excluded IDs, open the dialog, and read
 * getSelectedProjects afterwards. The list is built while the dialog area is created, so
 * exclusions set after opening have no effect.
 */
package com.renritor.team.ui.admin;

import com.renritor.team.model.TeamManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBIcon;
import org.jkiss.dbeaver.model.rm.RMProject;
import org.jkiss.dbeaver.model.rm.RMProjectType;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.DBeaverIcons;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.controls.ListContentProvider;
import org.jkiss.dbeaver.ui.dialogs.BaseDialog;
import org.jkiss.utils.CommonUtils;

class SelectProjectDialog extends BaseDialog {

    /**
     * IDs of projects to hide; null or empty hides none. Read only while the dialog area is built.
     */
    private List<String> excludedProjects;
    /**
     * Updated on each selection change; stays null if the user never selects anything.
     */
    private List<RMProject> selectedProjects;

    public SelectProjectDialog(Shell parentShell) {
        super(parentShell, "Add project", DBIcon.TREE_FOLDER_USER);
    }

    public void setExcludeProjects(List<String> projectIds) {
        this.excludedProjects = projectIds;
    }

    @Override
    protected Point getInitialSize() {
        return new Point(400, 300);
    }

    @Override
    protected Composite createDialogArea(Composite parent) {
        Composite composite = super.createDialogArea(parent);
        Composite group = UIUtils.createTitledComposite(composite, "Projects", 1, GridData.FILL_BOTH);
        group.setLayoutData(new GridData(GridData.FILL_BOTH));

        TableViewer projectViewer = new TableViewer(group, SWT.MULTI);
        projectViewer.getTable().setLayoutData(new GridData(GridData.FILL_BOTH));
        projectViewer.setContentProvider(new ListContentProvider());
        projectViewer.setLabelProvider(
            new ColumnLabelProvider() {

                @Override
                public String getText(Object element) {
                    return ((RMProject) element).getDisplayName();
                }

                @Override
                public Image getImage(Object element) {
                    return DBeaverIcons.getImage(DBIcon.PROJECT);
                }
            }
        );

        // Keeps shared projects only, then drops excluded IDs. With projects A (shared), B
        // (private) and C (shared), and A excluded, only C is listed.
        try {
            List<RMProject> allProjects = new ArrayList<>(
                TeamManager.getInstance().getProjects(null)
            );
            allProjects.removeIf(p -> p.getType() != RMProjectType.SHARED);
            if (!CommonUtils.isEmpty(excludedProjects)) {
                allProjects.removeIf(p -> excludedProjects.contains(p.getId()));
            }
            projectViewer.setInput(allProjects);
        } catch (DBException e) {
            // A read failure shows an error and leaves the table empty, but the dialog still
            // opens.
            DBWorkbench.getPlatformUI().showError(TeamAdminMessages.projects_read_error_title, null, e);
        }
        // The selection is copied into the field as it changes, so getSelectedProjects still
        // returns it after the widgets are disposed.
        projectViewer.addSelectionChangedListener(event -> selectedProjects = event.getStructuredSelection().toList());

        return composite;
    }

    @Override
    protected void okPressed() {
        super.okPressed();
    }

    public List<RMProject> getSelectedProjects() {
        return selectedProjects;
    }
}
