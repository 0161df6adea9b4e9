/*
 * Modal dialog that lists users, teams or both, minus subjects excluded by ID, and returns those
 * the user selects. The SubjectType given at construction sets the dialog title, the group caption
 * and which lists are fetched. Callers set exclusions before opening, because the list is built
 * while the dialog area is created, and read getSelectedSubjects after it closes.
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
import org.jkiss.dbeaver.model.DBPPage;
import org.jkiss.dbeaver.model.security.user.SMSubject;
import org.jkiss.dbeaver.model.security.user.SMUser;
import org.jkiss.dbeaver.model.security.user.SMUserFilter;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.DBeaverIcons;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.controls.ListContentProvider;
import org.jkiss.dbeaver.ui.dialogs.BaseDialog;
import org.jkiss.utils.CommonUtils;

class SelectSubjectDialog extends BaseDialog {

    private final SubjectType subjectType;
    /**
     * Subject IDs to hide; null or empty hides none.
     */
    private List<String> excludedSubjects;
    /**
     * Null until the selection first changes, so a caller may get null after OK with nothing
     * picked.
     */
    private List<SMSubject> selectedSubjects;

    /**
     * title completes the dialog caption "Add <title>", so ALL gives "Add access"; subTitle labels
     * the list group.
     */
    public enum SubjectType {
        USER("user", "Users"),
        TEAM("team", "Teams"),
        ALL("access", "Subjects");

        public final String title;
        public final String subTitle;

        SubjectType(String title, String subTitle) {
            this.title = title;
            this.subTitle = subTitle;
        }
    }

    public SelectSubjectDialog(Shell parentShell, SubjectType subjectType) {
        super(parentShell, "Add " + subjectType.title, DBIcon.TREE_FOLDER_USER);
        this.subjectType = subjectType;
    }

    public void setExcludeSubjects(List<String> subjectIds) {
        this.excludedSubjects = subjectIds;
    }

    @Override
    protected Point getInitialSize() {
        return new Point(400, 300);
    }

    @Override
    protected Composite createDialogArea(Composite parent) {
        Composite composite = super.createDialogArea(parent);
        // The group caption comes from the chosen type, e.g. "Teams" for TEAM.
        Composite group = UIUtils.createTitledComposite(composite, subjectType.subTitle, 1, GridData.FILL_BOTH);
        group.setLayoutData(new GridData(GridData.FILL_BOTH));

        TableViewer subjectViewer = new TableViewer(group, SWT.MULTI);
        subjectViewer.getTable().setLayoutData(new GridData(GridData.FILL_BOTH));
        subjectViewer.setContentProvider(new ListContentProvider());
        subjectViewer.setLabelProvider(
            new ColumnLabelProvider() {

                @Override
                public String getText(Object element) {
                    return ((SMSubject) element).getSubjectId();
                }

                @Override
                public Image getImage(Object element) {
                    DBIcon icon;
                    // Only SMUser instances get the single-user icon; every other subject, such as
                    // a team, gets the group icon.
                    if (element instanceof SMUser) {
                        icon = DBIcon.TREE_USER;
                    } else {
                        icon = DBIcon.TREE_USER_GROUP;
                    }
                    return DBeaverIcons.getImage(icon);
                }
            }
        );

        // Teams are added before users, so with ALL every team is listed ahead of every user.
        List<SMSubject> allSubjects = new ArrayList<>();
        try {
            if (subjectType == SubjectType.TEAM || subjectType == SubjectType.ALL) {
                allSubjects.addAll(TeamManager.getInstance().getAllTeams());
            }
            if (subjectType == SubjectType.USER || subjectType == SubjectType.ALL) {
                // Users are requested through one filter whose page is built from 0 and
                // Integer.MAX_VALUE rather than a smaller page size.
                allSubjects.addAll(TeamManager.getInstance().getUsers(new SMUserFilter(new DBPPage(0, Integer.MAX_VALUE))));
            }
        } catch (DBException e) {
            DBWorkbench.getPlatformUI().showError(TeamAdminMessages.subjects_read_error_title, null, e);
        }
        // Exclusion runs after the try block, so it also applies to a partly filled list.
        if (!CommonUtils.isEmpty(excludedSubjects)) {
            allSubjects.removeIf(subject -> excludedSubjects.contains(subject.getSubjectId()));
        }
        subjectViewer.setInput(allSubjects);
        // The selection is copied into the field on every change, so it stays readable after the
        // dialog closes and its widgets are gone.
        subjectViewer.addSelectionChangedListener(event -> selectedSubjects = event.getStructuredSelection().toList());

        return composite;
    }

    @Override
    protected void okPressed() {
        super.okPressed();
    }

    public List<SMSubject> getSelectedSubjects() {
        return selectedSubjects;
    }
}
