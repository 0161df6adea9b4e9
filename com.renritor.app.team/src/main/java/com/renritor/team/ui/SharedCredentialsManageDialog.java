/*
 * Builds a dialog that lists every team read through the server's admin controller, each with the
 * user name it stores for this connection, and lets the user edit the selected team's user name
 * and password. Selecting a row calls showTeamCredentials, which reads that team's secret again
 * and fills the fields. Save and Delete write through the project secret controller and then
 * update the row in place. readSecret and both writes depend on secretController, which loadTeams
 * sets, and on getSecretId, which works only for a DataSourceDescriptor. If reading the teams
 * fails, the table stays empty and the editing controls stay disabled.
 */
package com.renritor.team.ui;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renritor.team.ui.internal.TeamMessages;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.secret.DBSSecretController;
import org.jkiss.dbeaver.model.security.SMAdminController;
import org.jkiss.dbeaver.model.security.user.SMTeam;
import org.jkiss.dbeaver.registry.DataSourceDescriptor;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.dialogs.BaseDialog;
import org.jkiss.utils.CommonUtils;

/**
 * Sets, changes and deletes the user name and password of one connection for each team. The
 * values are kept on the server as a secret of the team, under the connection's credentials secret
 * id; other keys of a stored secret are kept as they are.
 */
public class SharedCredentialsManageDialog extends BaseDialog {

    /**
     * Failures while reading one team's secret go here rather than to an error dialog, so one
     * unreadable secret does not stop the rest of the list from loading.
     */
    private static final Log log = Log.getLog(SharedCredentialsManageDialog.class);

    /**
     * These are the keys of the user name and password inside the secret's JSON object, for
     * example {"user":"a","password":"b"}.
     */
    private static final String PROP_USER = "user";
    private static final String PROP_PASSWORD = "password";

    private final DBPDataSourceContainer dataSource;
    /**
     * Set in loadTeams. It stays null if getting it fails, and readSecret then throws instead of
     * calling it.
     */
    private DBSSecretController secretController;
    private Table teamsTable;
    private Text userText;
    private Text passwordText;
    private Button saveButton;
    private Button deleteButton;

    public SharedCredentialsManageDialog(Shell parentShell, DBPDataSourceContainer dataSource) {
        super(parentShell, "Shared credentials of " + dataSource.getName(), null);
        this.dataSource = dataSource;
    }

    @Override
    protected Composite createDialogArea(Composite parent) {
        Composite dialogArea = super.createDialogArea(parent);
        Composite main = UIUtils.createComposite(dialogArea, 2);
        main.setLayoutData(new GridData(GridData.FILL_BOTH));

        Composite teamsGroup = UIUtils.createTitledComposite(main, "Teams", 1, GridData.FILL_BOTH);
        teamsTable = new Table(teamsGroup, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION);
        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.heightHint = 200;
        gd.widthHint = 300;
        teamsTable.setLayoutData(gd);
        teamsTable.setHeaderVisible(true);
        UIUtils.createTableColumn(teamsTable, SWT.LEFT, "Team");
        UIUtils.createTableColumn(teamsTable, SWT.LEFT, "User name");
        // Each selection change reads the secret from the server again instead of reusing column
        // 1, because the table holds only the user name and never the password.
        teamsTable.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> showTeamCredentials()));

        Composite credentialsGroup = UIUtils.createTitledComposite(main, "Credentials", 2, GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);
        userText = UIUtils.createLabelText(credentialsGroup, "User name", "", SWT.BORDER);
        passwordText = UIUtils.createLabelText(credentialsGroup, "Password", "", SWT.BORDER | SWT.PASSWORD);
        Composite buttons = UIUtils.createComposite(credentialsGroup, 2);
        buttons.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
        ((GridData) buttons.getLayoutData()).horizontalSpan = 2;
        saveButton = UIUtils.createPushButton(buttons, "Save", null, SelectionListener.widgetSelectedAdapter(e -> saveTeamCredentials()));
        deleteButton = UIUtils.createPushButton(buttons, "Delete", null, SelectionListener.widgetSelectedAdapter(e -> deleteTeamCredentials()));

        // loadTeams must run first. With no row selected yet, showTeamCredentials then clears both
        // fields and disables them and both buttons.
        loadTeams();
        showTeamCredentials();
        return dialogArea;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // The dialog has only a Close button, mapped to OK_ID, because Save and Delete already
        // write to the server when they are pressed and nothing is left to commit.
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
    }

    private void loadTeams() {
        SMTeam[] teams;
        try {
            secretController = DBSSecretController.getProjectSecretController(dataSource.getProject());
            SMAdminController adminController = DBUtils.getAdapter(
                SMAdminController.class, DBWorkbench.getPlatform().getWorkspace().getWorkspaceSession());
            // The adapter is null when the session has no admin rights. Throwing here routes that
            // case through the same error dialog and leaves the table empty.
            if (adminController == null) {
                throw new DBException("Administrative access to the server is required");
            }
            teams = adminController.readAllTeams();
        } catch (DBException e) {
            DBWorkbench.getPlatformUI().showError(TeamMessages.teams_read_error_title, TeamMessages.teams_read_error_message, e);
            return;
        }
        // Each row keeps its SMTeam as item data, and getSelectedTeam reads it back from there.
        for (SMTeam team : teams) {
            TableItem item = new TableItem(teamsTable, SWT.NONE);
            item.setData(team);
            item.setText(0, team.getTeamName());
            try {
                JsonObject secret = readSecret(team);
                item.setText(1, secret == null ? "" : getProperty(secret, PROP_USER));
            } catch (DBException e) {
                log.error("Error reading credentials of team " + team.getTeamId(), e);
            }
        }
        UIUtils.packColumns(teamsTable);
    }

    private SMTeam getSelectedTeam() {
        // SWT.SINGLE allows at most one selected item, so element 0 is the selection. The index is
        // -1 when nothing is selected, and the method then returns null.
        return teamsTable.getSelectionIndex() < 0 ? null : (SMTeam) teamsTable.getSelection()[0].getData();
    }

    /**
     * Delete is enabled only when a secret was actually read. A team with no secret, or whose
     * secret failed to load, cannot be deleted from here.
     */
    private void showTeamCredentials() {
        SMTeam team = getSelectedTeam();
        JsonObject secret = null;
        if (team != null) {
            try {
                secret = readSecret(team);
            } catch (DBException e) {
                // After a failed read, secret stays null. The fields are cleared but remain
                // editable and Save stays enabled, and Save then calls readSecret again.
                DBWorkbench.getPlatformUI().showError(TeamMessages.credentials_load_error_title, null, e);
            }
        }
        userText.setText(secret == null ? "" : getProperty(secret, PROP_USER));
        passwordText.setText(secret == null ? "" : getProperty(secret, PROP_PASSWORD));
        userText.setEnabled(team != null);
        passwordText.setEnabled(team != null);
        saveButton.setEnabled(team != null);
        deleteButton.setEnabled(secret != null);
    }

    private void saveTeamCredentials() {
        SMTeam team = getSelectedTeam();
        if (team == null) {
            return;
        }
        try {
            // The stored object is read back first so that any keys other than user and password
            // survive. Only those two properties are overwritten.
            JsonObject secret = readSecret(team);
            if (secret == null) {
                secret = new JsonObject();
            }
            secret.addProperty(PROP_USER, userText.getText());
            secret.addProperty(PROP_PASSWORD, passwordText.getText());
            secretController.setSubjectSecretValue(team.getTeamId(), getSecretId(), new Gson().toJson(secret));
        } catch (DBException e) {
            DBWorkbench.getPlatformUI().showError(
                TeamMessages.credentials_save_error_title,
                NLS.bind(TeamMessages.credentials_save_error_message, team.getTeamName()),
                e);
            return;
        }
        // Column 1 changes only after the server write has succeeded. Delete is enabled because a
        // secret now exists.
        teamsTable.getSelection()[0].setText(1, userText.getText());
        deleteButton.setEnabled(true);
    }

    private void deleteTeamCredentials() {
        SMTeam team = getSelectedTeam();
        if (team == null || !UIUtils.confirmAction(
            getShell(),
            TeamMessages.credentials_delete_confirm_title,
            NLS.bind(TeamMessages.credentials_delete_confirm_message, dataSource.getName(), team.getTeamName()))) {
            return;
        }
        try {
            // Passing a null value asks the controller to remove the team's secret for this
            // connection.
            secretController.setSubjectSecretValue(team.getTeamId(), getSecretId(), null);
        } catch (DBException e) {
            DBWorkbench.getPlatformUI().showError(
                TeamMessages.credentials_save_error_title,
                NLS.bind(TeamMessages.credentials_delete_error_message, team.getTeamName()),
                e);
            return;
        }
        // The column is cleared, and the secret is then read again so the fields and the Delete
        // button match what the server now holds.
        teamsTable.getSelection()[0].setText(1, "");
        showTeamCredentials();
    }

    /**
     * Returns null for a null or empty stored value. Malformed JSON, or JSON that is not an object
     * such as [1], makes Gson throw a runtime exception, which is rethrown here as a DBException.
     */
    private JsonObject readSecret(SMTeam team) throws DBException {
        if (secretController == null) {
            throw new DBException("No secret controller");
        }
        String value = secretController.getSubjectSecretValue(team.getTeamId(), getSecretId());
        if (CommonUtils.isEmpty(value)) {
            return null;
        }
        try {
            return JsonParser.parseString(value).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new DBException("Invalid credentials of team " + team.getTeamId(), e);
        }
    }

    /**
     * Only a DataSourceDescriptor carries a credentials secret id. For any other container, every
     * read and write in this dialog fails with this exception.
     */
    private String getSecretId() throws DBException {
        if (!(dataSource instanceof DataSourceDescriptor descriptor)) {
            throw new DBException("Connection '" + dataSource.getName() + "' has no secrets");
        }
        return descriptor.getCredentialsSecretId();
    }

    private static String getProperty(JsonObject secret, String name) {
        // A missing key or a JSON null yields "", so the fields never receive null. A number comes
        // back as its text, for example 42 becomes "42".
        return secret.has(name) && !secret.get(name).isJsonNull() ? secret.get(name).getAsString() : "";
    }
}
