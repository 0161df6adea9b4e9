/*
 * Admin page for user accounts, built on SubjectsFolder: it loads users, hides deactivated ones
 * unless asked, and shows a details panel for the selected user with role, active flag, linked
 * authentication providers, teams, meta parameters and projects. Each toolbar action and details
 * widget calls TeamManager's admin controller first and, only after that succeeds, updates the
 * cached SMUser and refreshes the list. The selected user is held in currentUser, which
 * fillDetailsPanel and createNewUser set and every change handler reads. disableAction is shared
 * between the toolbar's selection listener and the Active checkbox, so both can switch it on or
 * off.
 */
package com.renritor.team.ui.admin;

import com.renritor.lm.api.LMRole;
import com.renritor.team.model.TeamManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.internal.WorkbenchMessages;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBIcon;
import org.jkiss.dbeaver.model.DBPImage;
import org.jkiss.dbeaver.model.DBPPage;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.secret.DBSSecretController;
import org.jkiss.dbeaver.model.security.SMSubjectType;
import org.jkiss.dbeaver.model.security.user.SMSubject;
import org.jkiss.dbeaver.model.security.user.SMTeam;
import org.jkiss.dbeaver.model.security.user.SMUser;
import org.jkiss.dbeaver.model.security.user.SMUserFilter;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.ActionUtils;
import org.jkiss.dbeaver.ui.DBeaverIcons;
import org.jkiss.dbeaver.ui.UIIcon;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.controls.ListContentProvider;
import org.jkiss.dbeaver.ui.dialogs.connection.PasswordChangeDialog;
import org.jkiss.utils.CommonUtils;
import org.jkiss.utils.SecurityUtils;

/**
 * Users page of the team admin UI: lists SMUser subjects and edits the selected one in place.
 */
class UsersFolder extends SubjectsFolder<SMUser> {

    /**
     * Provider id that decides whether the password button is enabled, and the provider under
     * which changeUserPassword stores credentials.
     */
    public static final String LOCAL_AUTH_PROVIDER_ID = "local";

    private Text usernameText;
    private Combo roleCombo;
    private Button activeCheck;
    private Text userAuthProviders;
    private TableViewer teamsViewer;

    /**
     * Read by the viewer filter added in createControl and flipped by the Show Inactive action;
     * disableSelectedUsers also uses it to decide whether to clear the details panel.
     */
    private boolean showInactive = false;
    /**
     * User shown in the details panel, or null when nothing is shown; the role, active, password
     * and team handlers all act on this object.
     */
    private SMUser currentUser;
    private Button changePasswordButton;
    private ToolItem addTeamItem;
    /**
     * Kept as a field because the Active checkbox listener in createDetailsPanel enables and
     * disables it as well.
     */
    private Action disableAction;

    public UsersFolder(IWorkbenchPart part) {
        super(part);
    }

    @Override
    protected SMSubjectType getSubjectType() {
        return SMSubjectType.user;
    }

    @Override
    protected SMSubject getCurrentSubject() {
        return currentUser;
    }

    @Override
    protected Collection<SMUser> loadObjects(DBRProgressMonitor monitor) throws DBException {
        // Requests one page of at most 1000 users starting at offset 0, then sorts a mutable copy
        // by name ignoring case, so "bob" and "Alice" come out as Alice, bob.
        List<SMUser> users = new ArrayList<>(TeamManager.getInstance().getUsers(new SMUserFilter(new DBPPage(0, 1000))));
        users.sort((o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));
        return users;
    }

    @Override
    protected DBPImage getObjectImage(SMUser item) {
        return DBIcon.TREE_USER;
    }

    @Override
    protected boolean isObjectMatches(SMUser element, String searchString) {
        // Case-insensitive substring test on the display name: searching "ali" matches "Alice" and
        // "Natalie".
        return element.getName().toUpperCase().contains(searchString.toUpperCase());
    }

    @Override
    protected void contributeToToolbar(IContributionManager contributionManager) {
        // Check-box style action whose initial checked state mirrors showInactive.
        Action showInactiveAction = new Action("Show Inactive", Action.AS_CHECK_BOX) {
            {
                setImageDescriptor(DBeaverIcons.getImageDescriptor(UIIcon.SHOW_ALL_DETAILS));
                setToolTipText("Show deactivated users");
                setChecked(showInactive);
            }

            @Override
            public void run() {
                // Flipping the flag and refreshing makes the viewer re-run the filter added in
                // createControl, so deactivated users appear or vanish without a reload.
                showInactive = !showInactive;
                getObjectList().getItemsViewer().refresh();
            }
        };
        contributionManager.add(ActionUtils.makeActionContribution(showInactiveAction, true));

        contributionManager.add(ActionUtils.makeActionContribution(new Action("Create") {
            {
                setImageDescriptor(DBeaverIcons.getImageDescriptor(UIIcon.ADD));
                setToolTipText("Create new user");
            }

            @Override
            public void run() {
                createNewUser();
            }
        }, true));

        Action deleteAction = new Action(WorkbenchMessages.Workbench_delete) {
            {
                setImageDescriptor(DBeaverIcons.getImageDescriptor(UIIcon.DELETE));
                setToolTipText("Delete users");
            }

            @Override
            public void run() {
                deleteSelectedUsers();
            }
        };
        disableAction = new Action("Disable") {
            {
                setImageDescriptor(DBeaverIcons.getImageDescriptor(UIIcon.CHECK_ON));
                setToolTipText("Disable Users");
            }

            @Override
            public void run() {
                disableSelectedUsers();
            }
        };
        // Both actions start disabled and are turned on only by the selection listener below.
        deleteAction.setEnabled(false);
        disableAction.setEnabled(false);
        contributionManager.add(ActionUtils.makeActionContribution(deleteAction, true));
        contributionManager.add(ActionUtils.makeActionContribution(disableAction, true));
        // Delete is enabled for any non-empty selection, while Disable is enabled only if at least
        // one selected user is still enabled; with two already disabled users selected, Disable
        // stays off.
        getObjectList().getItemsViewer().addSelectionChangedListener(event -> {
            deleteAction.setEnabled(!event.getStructuredSelection().isEmpty());
            boolean canDisable = !event.getStructuredSelection().isEmpty();
            if(canDisable) {
                List<SMUser> selectedUsers = getObjectList().getItemsViewer().getStructuredSelection().toList();
                canDisable = selectedUsers.stream().anyMatch(SMUser::isEnabled);
            }
            disableAction.setEnabled(canDisable);
        });
    }

    @Override
    public void createControl(Composite parent) {
        super.createControl(parent);
        getObjectList().getItemsViewer().addFilter(new ViewerFilter() {
            @Override
            public boolean select(Viewer viewer, Object parentElement, Object element) {
                // Keeps enabled users always and everyone else only while showInactive is true.
                return ((SMUser) element).isEnabled() || showInactive;
            }
        });
    }

    @Override
    public void createDetailsPanel(Composite parent) {
        Composite main = UIUtils.createComposite(parent, 2);
        ((GridLayout) main.getLayout()).makeColumnsEqualWidth = true;
        main.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL));

        Composite infoPanel = UIUtils.createTitledComposite(main, "Information", 2, GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);

        usernameText = UIUtils.createLabelText(infoPanel, "Username", null, SWT.BORDER | SWT.READ_ONLY);

        roleCombo = UIUtils.createLabelCombo(infoPanel, "Role", "User role", SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
        // The combo lists every LMRole constant by name; picking one calls changeUserRole at once,
        // with no separate save step.
        for (LMRole lmRole : LMRole.values()) {
            roleCombo.add(lmRole.name());
        }
        roleCombo.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> changeUserRole()));

        activeCheck = UIUtils.createCheckbox(infoPanel, "Active", "User is active", false, 1);
        // Toggling the checkbox writes the new state to the server immediately, and the Disable
        // action simply follows the checkbox's new value.
        activeCheck.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            changeUserActive();
            disableAction.setEnabled(activeCheck.getSelection());
        }));

        changePasswordButton = UIUtils.createDialogButton(infoPanel, "Change password",
            SelectionListener.widgetSelectedAdapter(e -> changeUserPassword()));

        changePasswordButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

        userAuthProviders = UIUtils.createLabelText(infoPanel, "Authentication", null, SWT.BORDER | SWT.READ_ONLY);


        createMetaParams(main);

        Composite teamsPanel = UIUtils.createTitledComposite(main, "Teams", 1, GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL);

        // Single-selection table, so the Remove tool item passes a list holding at most one team.
        teamsViewer = new TableViewer(teamsPanel, SWT.SINGLE);
        teamsViewer.getTable().setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL));
        teamsViewer.setContentProvider(new ListContentProvider());
        // Only the image is overridden; row text comes from ColumnLabelProvider's default, which
        // uses the element's toString.
        teamsViewer.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public Image getImage(Object element) {
                return DBeaverIcons.getImage(DBIcon.TREE_USER_GROUP);
            }
        });

        ToolBar teamToolbar = new ToolBar(teamsPanel, SWT.HORIZONTAL | SWT.RIGHT);
        addTeamItem = UIUtils.createToolItem(teamToolbar, "Add", "Add", UIIcon.ADD,
            SelectionListener.widgetSelectedAdapter(e -> addTeamAccess()));
        ToolItem removeTeamItem  = UIUtils.createToolItem(teamToolbar, "Remove", "Remove", UIIcon.DELETE,
            SelectionListener.widgetSelectedAdapter(e -> removeTeamAccess(teamsViewer.getStructuredSelection().toList())));
        removeTeamItem.setEnabled(false);
        // Remove is enabled only while a team row is selected.
        teamsViewer.addSelectionChangedListener(event -> removeTeamItem.setEnabled(!event.getSelection().isEmpty()));

        createProjectsPanel(main);
    }

    @Override
    public void fillDetailsPanel(SMUser object) {
        currentUser = object;
        // A null user blanks the text fields and unchecks and disables the Active checkbox.
        usernameText.setText(object != null ? object.getUserId() : "");
        roleCombo.setText(object != null ? CommonUtils.notEmpty(object.getAuthRole()) : "");
        activeCheck.setSelection(object != null && object.isEnabled());
        activeCheck.setEnabled(object != null);
        if (object != null) {
            try {
                // Providers are fetched from the server on every call; if the fetch fails, the
                // error is shown and the providers text and password button keep their previous
                // values.
                List<String> linkedProviders = TeamManager.getInstance().getUserLinkedProviders(currentUser.getUserId());
                userAuthProviders.setText(String.join(",", linkedProviders));

                changePasswordButton.setEnabled(linkedProviders.contains(LOCAL_AUTH_PROVIDER_ID));
            } catch (DBException e) {
                DBWorkbench.getPlatformUI().showError(TeamAdminMessages.authentication_read_error_title, null, e);
            }
        } else {
            userAuthProviders.setText("");
            changePasswordButton.setEnabled(false);
        }
        loadMetaParams(object);
        // Clearing the table first means that a null user leaves it empty, and the viewer input is
        // always a List, which addTeamAccess relies on when it casts it.
        teamsViewer.setInput(Collections.emptyList());
        addTeamItem.setEnabled(object != null);
        if (object != null) {
            // Starts as an empty array so that if reading teams fails the table shows no rows
            // instead of stale ones.
            SMTeam[] userTeams = new SMTeam[0];
            try {
                userTeams = TeamManager.getInstance().getAdminController().getUserTeams(currentUser.getUserId());
            } catch (DBException e) {
                DBWorkbench.getPlatformUI().showError(TeamAdminMessages.user_teams_read_error_title, null, e);
            }
            teamsViewer.setInput(Arrays.asList(userTeams));
        }

        loadProjectsDetails(object);
    }

    private void changeUserPassword() {
        // Dialog opened with the user's name; only the new password it returns is used below.
        PasswordChangeDialog dialog = new PasswordChangeDialog(
            getObjectList().getShell(),
            "Set new password",
            currentUser.getName(),
            null,
            false,
            false);
        if (dialog.open() == IDialogConstants.OK_ID) {
            // Credentials carry the user id and a digest of the new password rather than the typed
            // text, stored under the local provider.
            Map<String, Object> credentials = new LinkedHashMap<>();
            credentials.put("user", currentUser.getUserId());
            credentials.put("password", SecurityUtils.makeDigest(dialog.getPasswordInfo().getNewPassword()));

            try {
                TeamManager.getInstance().getAdminController().setUserCredentials(currentUser.getUserId(), LOCAL_AUTH_PROVIDER_ID, credentials);
            } catch (DBException e) {
                DBWorkbench.getPlatformUI().showError(TeamAdminMessages.user_credentials_change_error_title, null, e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void addTeamAccess() {
        SelectSubjectDialog dialog = new SelectSubjectDialog(getObjectList().getShell(), SelectSubjectDialog.SubjectType.TEAM);
        // Ids of teams already in the table are excluded from the dialog, so only teams the user
        // is not yet in are offered.
        List<String> curTeamIds = ((List<SMTeam>) teamsViewer.getInput())
            .stream().map(SMTeam::getTeamId).collect(Collectors.toList());
        dialog.setExcludeSubjects(curTeamIds);
        if (dialog.open() != IDialogConstants.OK_ID) {
            return;
        }

        List<SMSubject> selectedTeams = dialog.getSelectedSubjects();
        if (selectedTeams == null) {
            // Nothing was selected in the dialog
            return;
        }
        // Union of current and chosen ids in a HashSet, which drops duplicates and does not keep
        // order: current {a} plus chosen {b} gives {a, b}.
        Set<String> newTeamList = new HashSet<>(curTeamIds);
        newTeamList.addAll(selectedTeams.stream().map(SMSubject::getSubjectId).collect(Collectors.toSet()));

        try {
            String[] teamIds = newTeamList.toArray(new String[0]);
            // The server call replaces the user's whole team list, so the existing ids must be
            // included; the acting admin's id is passed along with it.
            TeamManager.getInstance().getAdminController().setUserTeams(currentUser.getUserId(), teamIds, TeamManager.getInstance().getCurrentUserId());
            // The cached user is updated only after the server accepted the change, and
            // fillDetailsPanel then reloads the table from the server.
            currentUser.setUserTeams(teamIds);
        } catch (DBException e) {
            DBWorkbench.getPlatformUI().showError(TeamAdminMessages.user_teams_change_error_title, null, e);
            return;
        }
        fillDetailsPanel(currentUser);

    }

    private void removeTeamAccess(List<SMTeam> teams) {
        List<String> teamIds = teams.stream().map(SMTeam::getTeamId).collect(Collectors.toList());
        if (!UIUtils.confirmAction(getObjectList().getShell(),
            TeamAdminMessages.team_member_remove_confirm_title,
            NLS.bind(TeamAdminMessages.team_member_remove_confirm_message, currentUser.getUserId(), String.join(" ", teamIds)))) {
            return;
        }

        // Builds the new list from the cached team ids on currentUser, not from the table, minus
        // the removed ids: cached [a, b, c] with b removed leaves [a, c].
        String[] newUserTeams = Arrays.stream(currentUser.getUserTeams()).filter(t -> !teamIds.contains(t)).toArray(String[]::new);

        try {
            TeamManager.getInstance().getAdminController().setUserTeams(currentUser.getUserId(), newUserTeams, TeamManager.getInstance().getCurrentUserId());
            currentUser.setUserTeams(newUserTeams);
        } catch (DBException e) {
            DBWorkbench.getPlatformUI().showError(TeamAdminMessages.user_teams_change_error_title, null, e);
            return;
        }
        fillDetailsPanel(currentUser);
    }

    private void createNewUser() {
        CreateUserDialog dialog = new CreateUserDialog(getObjectList().getShell());
        if (dialog.open() == IDialogConstants.OK_ID) {
            // The new user is appended to the list without a full reload, selected, and shown in
            // the details panel.
            currentUser = dialog.getNewUser();
            getObjectList().appendListData(Collections.singletonList(currentUser));
            getObjectList().getItemsViewer().setSelection(new StructuredSelection(currentUser));
            fillDetailsPanel(currentUser);
        }
    }

    private void disableSelectedUsers() {
        List<SMUser> selectedUsers = getObjectList().getItemsViewer().getStructuredSelection().toList();
        if (selectedUsers.isEmpty()) {
            return;
        }
        // Ids joined with ", " so the confirmation message names every affected user.
        String userIDs = selectedUsers.stream().map(SMUser::getUserId).collect(Collectors.joining(", "));
        if (!UIUtils.confirmAction(getObjectList().getShell(),
            TeamAdminMessages.user_disable_confirm_title, NLS.bind(TeamAdminMessages.user_disable_confirm_message, userIDs))) {
            return;
        }
        // Users are disabled one at a time; a failure shows an error naming that user and the loop
        // goes on with the rest.
        for (SMUser user : selectedUsers) {
            try {
                TeamManager.getInstance().getAdminController().enableUser(user.getUserId(),
                    false,
                    TeamManager.getInstance().getCurrentUserId(), "Disabled manually");
            } catch (DBException e) {
                DBWorkbench.getPlatformUI().showError(
                    NLS.bind(TeamAdminMessages.user_disable_error_title, user.getUserId()), null, e);
            }
        }

        // Clear user details
        if(!showInactive) {
            // With inactive users hidden, the disabled user would drop out of the list, so the
            // details panel is cleared; otherwise it keeps showing the user.
            this.currentUser = null;
            fillDetailsPanel(null);
        }
        // The checkbox is unchecked in both branches, so a user who stays shown is displayed as
        // inactive.
        activeCheck.setSelection(false);
        // Refreshes the shown user's row, or the whole viewer once currentUser is null, before
        // reloading the list data.
        getObjectList().getItemsViewer().refresh(this.currentUser);
        getObjectList().loadData();
    }

    private void deleteSelectedUsers() {
        List<SMUser> selectedUsers = getObjectList().getItemsViewer().getStructuredSelection().toList();
        if (selectedUsers.isEmpty()) {
            return;
        }
        String userIDs = selectedUsers.stream().map(SMUser::getUserId).collect(Collectors.joining(", "));
        if (!UIUtils.confirmAction(getObjectList().getShell(),
            TeamAdminMessages.user_delete_confirm_title, NLS.bind(TeamAdminMessages.user_delete_confirm_message, userIDs))) {
            return;
        }
        // The secret controller is looked up once for the whole batch; if the lookup fails, the
        // error is shown and users are still deleted without removing their secrets.
        DBSSecretController secretController = null;
        try {
            secretController = DBSSecretController.getGlobalSecretController();
        } catch (Exception e) {
            DBWorkbench.getPlatformUI().showError(TeamAdminMessages.secret_controller_error_title, null, e);
        }
        for (SMUser user : selectedUsers) {
            try {
                if (secretController != null) {
                    // Secrets are removed before the user, and both calls share one try, so if
                    // removing the secrets throws, that user is not deleted.
                    secretController.deleteSubjectSecrets(user.getUserId());
                }
                TeamManager.getInstance().getAdminController().deleteUser(user.getUserId());
            } catch (DBException e) {
                DBWorkbench.getPlatformUI().showError(
                    NLS.bind(TeamAdminMessages.user_delete_error_title, user.getUserId()), null, e);
            }
        }

        // Clear user details
        this.currentUser = null;
        fillDetailsPanel(null);

        getObjectList().loadData();
    }

    private void changeUserActive() {
        try {
            // The checkbox has already toggled by the time this listener runs, so its value is the
            // state to send to the server.
            boolean isActive = activeCheck.getSelection();
            TeamManager.getInstance().getAdminController().enableUser(currentUser.getUserId(),
                isActive,
                TeamManager.getInstance().getCurrentUserId(), "Disabled manually");
            // Mirroring the state on the cached user lets the viewer filter and the Disable
            // action's listener see it; the refresh hides a just-disabled user when inactive users
            // are hidden.
            currentUser.enableUser(isActive);
            getObjectList().getItemsViewer().refresh();
        } catch (DBException e) {
            DBWorkbench.getPlatformUI().showError(TeamAdminMessages.user_status_change_error_title, null, e);
        }
    }

    private void changeUserRole() {
        try {
            // The role name is the combo's current text; if the server call fails, the combo keeps
            // showing the new role while the cached user keeps the old one.
            String roleName = roleCombo.getText();
            TeamManager.getInstance().getAdminController().setUserAuthRole(currentUser.getUserId(), roleName);
            currentUser.setAuthRole(roleName);
            getObjectList().getItemsViewer().refresh(currentUser);
        } catch (DBException e) {
            DBWorkbench.getPlatformUI().showError(TeamAdminMessages.user_role_change_error_title, null, e);
        }
    }

}
