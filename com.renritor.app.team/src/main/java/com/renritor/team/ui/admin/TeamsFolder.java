/*
 * Admin panel for teams. It lists every team sorted by name, ignoring case, and shows the selected
 * team's name, description, meta parameters, member users and projects. Toolbar actions create and
 * delete teams and add or remove members. Membership is changed one user at a time: the code reads
 * the user's team IDs, adds or drops the current team's ID, and writes the whole list back with
 * setUserTeams, then reloads the details. The shared field currentTeam names the team those member
 * actions change. createDetailsPanel must run before fillDetailsPanel, because it builds the
 * widgets that fillDetailsPanel fills.
 */
package com.renritor.team.ui.admin;

import com.renritor.team.model.TeamManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.internal.WorkbenchMessages;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBIcon;
import org.jkiss.dbeaver.model.DBPImage;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.secret.DBSSecretController;
import org.jkiss.dbeaver.model.security.SMSubjectType;
import org.jkiss.dbeaver.model.security.user.SMSubject;
import org.jkiss.dbeaver.model.security.user.SMTeam;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.ActionUtils;
import org.jkiss.dbeaver.ui.DBeaverIcons;
import org.jkiss.dbeaver.ui.UIIcon;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.controls.ListContentProvider;
import org.jkiss.dbeaver.ui.dialogs.EnterNameDialog;
import org.jkiss.utils.CommonUtils;

class TeamsFolder extends SubjectsFolder<SMTeam> {

    private Text teamNameText;
    private Text teamDescriptionText;
    private TableViewer usersViewer;
    /**
     * Team whose details are on screen. fillDetailsPanel and createNewTeam set it, and
     * deleteSelectedTeams clears it to null. The add and remove member actions use its ID.
     */
    private SMTeam currentTeam;

    public TeamsFolder(IWorkbenchPart part) {
        super(part);
    }

    @Override
    protected SMSubjectType getSubjectType() {
        return SMSubjectType.team;
    }

    @Override
    protected SMSubject getCurrentSubject() {
        return currentTeam;
    }

    @Override
    protected Collection<SMTeam> loadObjects(DBRProgressMonitor monitor) throws DBException {
        // The teams are copied into a new list, so sorting never reorders the manager's
        // collection. For example, "beta" and "Alpha" come out as "Alpha", "beta".
        List<SMTeam> allTeams = new ArrayList<>(TeamManager.getInstance().getAllTeams());
        allTeams.sort((o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));
        return allTeams;
    }

    @Override
    protected DBPImage getObjectImage(SMTeam item) {
        return DBIcon.TREE_USER_GROUP;
    }

    @Override
    protected boolean isObjectMatches(SMTeam element, String searchString) {
        // Upper-casing both sides gives a case-insensitive substring match, so "dev" matches a
        // team named "Developers". An empty search string matches every team.
        return element.getName().toUpperCase().contains(searchString.toUpperCase());
    }

    @Override
    protected void contributeToToolbar(IContributionManager contributionManager) {
        contributionManager.add(ActionUtils.makeActionContribution(new Action("Create") {
            {
                setImageDescriptor(DBeaverIcons.getImageDescriptor(UIIcon.ADD));
                setToolTipText("Create new team");
            }

            @Override
            public void run() {
                createNewTeam();
            }
        }, true));
        Action deleteAction = new Action(WorkbenchMessages.Workbench_delete) {
            {
                setImageDescriptor(DBeaverIcons.getImageDescriptor(UIIcon.DELETE));
                setToolTipText("Delete team");
            }

            @Override
            public void run() {
                deleteSelectedTeams();
            }
        };
        // Delete starts disabled because nothing is selected yet. The listener added below turns
        // it on once the item list has a selection.
        deleteAction.setEnabled(false);
        contributionManager.add(ActionUtils.makeActionContribution(deleteAction, true));

        // The base class adds its toolbar items only after the create and delete actions.
        super.contributeToToolbar(contributionManager);

        getObjectList().getItemsViewer().addSelectionChangedListener(event -> {
            deleteAction.setEnabled(!event.getStructuredSelection().isEmpty());
        });
    }

    @Override
    public void createDetailsPanel(Composite parent) {
        Composite main = UIUtils.createComposite(parent, 2);
        ((GridLayout) main.getLayout()).makeColumnsEqualWidth = true;
        main.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL));

        Composite infoPanel = UIUtils.createTitledComposite(main, "Information", 2, GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);
        teamNameText = UIUtils.createLabelText(infoPanel, "Name", null, SWT.BORDER | SWT.READ_ONLY);
        teamDescriptionText = UIUtils.createLabelText(infoPanel, "Description", null, SWT.BORDER | SWT.READ_ONLY);

        createMetaParams(main);

        Composite usersPanel = UIUtils.createTitledComposite(main, "Users", 1, GridData.FILL_BOTH);

        // SWT.MULTI lets several users be selected, and the remove tool item removes all of them
        // in one pass.
        usersViewer = new TableViewer(usersPanel, SWT.MULTI);
        usersViewer.getTable().setLayoutData(new GridData(GridData.FILL_BOTH));
        usersViewer.setContentProvider(new ListContentProvider());
        // Only the icon is overridden. The text comes from ColumnLabelProvider's default, which is
        // the element's toString, here a user ID string.
        usersViewer.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public Image getImage(Object element) {
                return DBeaverIcons.getImage(DBIcon.TREE_USER);
            }
        });
        ToolBar usersToolbar = new ToolBar(usersPanel, SWT.HORIZONTAL | SWT.RIGHT);
        UIUtils.createToolItem(usersToolbar, "Add", "Add", UIIcon.ADD, SelectionListener.widgetSelectedAdapter(e -> addUserAccess()));
        ToolItem removeUserItem = UIUtils.createToolItem(usersToolbar, "Remove", "Remove", UIIcon.DELETE, SelectionListener.widgetSelectedAdapter(e -> removeUserAccess(usersViewer.getStructuredSelection().toList())));
        // Remove stays disabled until the listener below sees a non-empty user selection.
        removeUserItem.setEnabled(false);
        usersViewer.addSelectionChangedListener(event -> removeUserItem.setEnabled(!event.getSelection().isEmpty()));

        createProjectsPanel(main);
    }

    @Override
    public void fillDetailsPanel(SMTeam object) {
        // Stored first so later add, remove and refresh calls act on this team.
        currentTeam = object;
        teamNameText.setText(object.getTeamName());
        // notEmpty turns a null description into an empty string, because SWT Text.setText does
        // not accept null.
        teamDescriptionText.setText(CommonUtils.notEmpty(object.getDescription()));
        loadMetaParams(object);

        // Cleared before the fetch so that, if reading the users fails, the table is empty rather
        // than still showing the previous team's members.
        usersViewer.setInput(Collections.emptyList());

        try {
            usersViewer.setInput(TeamManager.getInstance().getTeamUsers(object));
        } catch (DBException e) {
            DBWorkbench.getPlatformUI().showError(
                TeamAdminMessages.team_users_read_error_title,
                null,
                e);
        }

        loadProjectsDetails(object);
    }

    private void addUserAccess() {
        SelectSubjectDialog dialog = new SelectSubjectDialog(getObjectList().getShell(), SelectSubjectDialog.SubjectType.USER);
        // The input is the list of user ID strings set by fillDetailsPanel, or the empty list if
        // that read failed. The dialog uses it to hide users who are already members.
        List<String> currentUsers = (List<String>) usersViewer.getInput();
        dialog.setExcludeSubjects(currentUsers);
        if (dialog.open() == IDialogConstants.OK_ID) {
            List<SMSubject> selectedUsers = dialog.getSelectedSubjects();
            if (selectedUsers == null) {
                // Nothing was selected in the dialog
                return;
            }

            // A set merges current members with the new picks and drops duplicates. For example,
            // current {a, b} plus selected {b, c} gives {a, b, c}.
            Set<String> newUserList = new HashSet<>(currentUsers);
            newUserList.addAll(selectedUsers.stream().map(SMSubject::getSubjectId).collect(Collectors.toList()));

            try {
                // Existing members are visited too, but the contains check skips them, so only
                // users new to the team are written.
                for (String userID : newUserList) {
                    // setUserTeams replaces a user's whole team list, so the existing teams are
                    // read first. A user in ["t1"] being added to "t2" is written as ["t1", "t2"].
                    List<String> userTeams = Arrays.stream(TeamManager.getInstance().getAdminController().getUserTeams(userID)).map(SMTeam::getTeamId).collect(Collectors.toList());
                    if (!userTeams.contains(currentTeam.getTeamId())) {
                        userTeams.add(currentTeam.getTeamId());
                        TeamManager.getInstance().getAdminController().setUserTeams(userID, userTeams.toArray(new String[0]), TeamManager.getInstance().getCurrentUserId());
                    }
                }
            } catch (DBException e) {
                DBWorkbench.getPlatformUI().showError(
                    TeamAdminMessages.user_teams_change_error_title,
                    null,
                    e);
                // Users processed before the failure keep their new teams, but the panel is not
                // reloaded on this path.
                return;
            }
            // Reloads the member list from TeamManager so the table shows what was stored.
            fillDetailsPanel(currentTeam);
        }
    }

    private void removeUserAccess(List<String> userIDs) {
        // The confirmation message is filled with the selected user IDs and the current team's ID.
        if (!UIUtils.confirmAction(getObjectList().getShell(),
            TeamAdminMessages.team_member_remove_confirm_title,
            NLS.bind(TeamAdminMessages.team_member_remove_confirm_message, userIDs, currentTeam.getTeamId()))) {
            return;
        }

        try {
            for (String userID : userIDs) {
                List<String> userTeams = Arrays.stream(TeamManager.getInstance().getAdminController().getUserTeams(userID)).map(SMTeam::getTeamId).collect(Collectors.toList());
                if (userTeams.contains(currentTeam.getTeamId())) {
                    // Only this team's ID is dropped and the rest are written back. For example,
                    // ["t1", "t2"] becomes ["t1"] when removing "t2".
                    userTeams.remove(currentTeam.getTeamId());
                    TeamManager.getInstance().getAdminController().setUserTeams(userID, userTeams.toArray(new String[0]), TeamManager.getInstance().getCurrentUserId());
                }
            }
        } catch (DBException e) {
            DBWorkbench.getPlatformUI().showError(
                TeamAdminMessages.user_teams_change_error_title,
                null,
                e);
            // As when adding, users handled before the error stay changed and the panel is not
            // refreshed.
            return;
        }
        fillDetailsPanel(currentTeam);
    }

    private void createNewTeam() {
        EnterNameDialog dialog = new EnterNameDialog(getObjectList().getShell(), "Team name", null);
        if (dialog.open() == IDialogConstants.OK_ID) {
            String teamName = dialog.getResult();
            try {
                // The entered text is passed as both of the first two arguments, with a null third
                // argument. The result becomes currentTeam.
                currentTeam = TeamManager.getInstance().getAdminController().createTeam(
                    teamName,
                    teamName,
                    null,
                    TeamManager.getInstance().getCurrentUserId());
            } catch (DBException e) {
                DBWorkbench.getPlatformUI().showError(
                    TeamAdminMessages.team_create_error_title,
                    null,
                    e);
                return;
            }
            // The new team is appended instead of reloading the list, so it sits at the end rather
            // than in sorted order until the next load.
            getObjectList().appendListData(Collections.singletonList(currentTeam));
            // Selecting the new team also enables the delete action through the selection
            // listener.
            getObjectList().getItemsViewer().setSelection(new StructuredSelection(currentTeam));
            fillDetailsPanel(currentTeam);
        }
    }

    private void deleteSelectedTeams() {
        List<SMTeam> selectedTeams = getObjectList().getItemsViewer().getStructuredSelection().toList();
        if (selectedTeams.isEmpty()) {
            return;
        }
        // The IDs are joined with spaces for the confirmation text. For example, teams "qa" and
        // "ops" give "qa ops".
        String teamIds = selectedTeams.stream().map(SMTeam::getTeamId).collect(Collectors.joining(" "));
        if (!UIUtils.confirmAction(
            getObjectList().getShell(),
            TeamAdminMessages.team_delete_confirm_title,
            NLS.bind(TeamAdminMessages.team_delete_confirm_message, teamIds))
        ) {
            return;
        }
        // If getting the global secret controller fails, the error is shown and deletion still
        // goes ahead, only without removing the teams' secrets.
        DBSSecretController secretController = null;
        try {
            secretController = DBSSecretController.getGlobalSecretController();
        } catch (Exception e) {
            DBWorkbench.getPlatformUI().showError(
                TeamAdminMessages.secret_controller_error_title,
                null,
                e);
        }
        for (SMTeam team : selectedTeams) {
            try {
                if (secretController != null) {
                    // Secrets are removed before the team. If either call throws DBException, that
                    // team's error is shown and the loop moves on to the next team.
                    secretController.deleteSubjectSecrets(team.getTeamId());
                }
                TeamManager.getInstance().getAdminController().deleteTeam(team.getTeamId(), false);
            } catch (DBException e) {
                DBWorkbench.getPlatformUI().showError(
                    NLS.bind(TeamAdminMessages.team_delete_error_title, team.getTeamId()),
                    null,
                    e);
            }
        }
        // No team is shown after deletion. loadData rebuilds the list, which drops the deleted
        // teams.
        currentTeam = null;
        getObjectList().loadData();
    }
}
