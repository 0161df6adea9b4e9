/*
 * Eclipse view that hosts the team administration UI. It is a tabbed folder holding Projects,
 * Users and Teams folders, each built with this view as its part.
 */
package com.renritor.team.ui.admin;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBIcon;
import org.jkiss.dbeaver.ui.UIIcon;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.controls.folders.TabbedFolderComposite;
import org.jkiss.dbeaver.ui.controls.folders.TabbedFolderInfo;

public class TeamAdministrationView extends ViewPart {
    private static final Log log = Log.getLog(TeamAdministrationView.class);

    /**
     * Also passed to setFolders as the id of this folder set.
     */
    public static final String VIEW_ID = "com.renritor.team.ui.admin.TeamAdministrationView";

    private TabbedFolderComposite folderComposite;

    public TeamAdministrationView() {
    }

    @Override
    public void createPartControl(Composite parent) {
        Composite composite = UIUtils.createComposite(parent, 1);
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));

        folderComposite = new TabbedFolderComposite(composite, SWT.LEFT | SWT.SINGLE);
        folderComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

        // The first value of each entry is the folder id that switchFolder accepts.
        TabbedFolderInfo[] folders = new TabbedFolderInfo[] {
            new TabbedFolderInfo(
                "projects",
                "Projects",
                UIIcon.PROJECTS,
                "Projects",
                false,
                new ProjectsFolder(this)
            ),
            new TabbedFolderInfo(
                "users",
                "Users",
                DBIcon.TREE_USER,
                "Users",
                false,
                new UsersFolder(this)
            ),
            new TabbedFolderInfo(
                "teams",
                "Teams",
                DBIcon.TREE_USER_GROUP,
                "Teams",
                false,
                new TeamsFolder(this)
            )
        };

        folderComposite.setFolders(VIEW_ID, folders);
        // If no folder is active after the folders are set, the Projects tab is opened by its id.
        if (folderComposite.getActiveFolder() == null) {
            folderComposite.switchFolder("projects");
        }

    }

    /**
     * Left empty, so no control is given focus when the view is activated.
     */
    @Override
    public void setFocus() {

    }
}
