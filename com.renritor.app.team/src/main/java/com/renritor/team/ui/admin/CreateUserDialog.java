/*
 * Collects a user name, role, active flag and local-credentials flag, then creates the user
 * through the team admin controller when OK is pressed. On success the dialog closes and
 * getNewUser returns an SMUser built from the entered values. On failure an error is shown and the
 * dialog stays open with newUser unset.
 */
package com.renritor.team.ui.admin;

import com.renritor.lm.api.LMRole;
import com.renritor.team.model.TeamManager;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBIcon;
import org.jkiss.dbeaver.model.security.user.SMUser;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.dialogs.BaseDialog;

class CreateUserDialog extends BaseDialog {

    private Text usernameText;
    private Combo roleCombo;
    private Button activeCheck;
    private Button localCheck;
    private SMUser newUser;

    public CreateUserDialog(Shell parentShell) {
        super(parentShell, "Create user", DBIcon.TREE_USER);
    }

    @Override
    protected Composite createDialogArea(Composite parent) {
        final Composite composite = super.createDialogArea(parent);

        Composite infoPanel = UIUtils.createTitledComposite(composite, "User", 1, GridData.FILL_BOTH);
        infoPanel.setLayoutData(new GridData(GridData.FILL_BOTH));

        usernameText = UIUtils.createLabelText(infoPanel, "Username", null, SWT.BORDER);

        roleCombo = UIUtils.createLabelCombo(infoPanel, "Role", "User role", SWT.BORDER | SWT.READ_ONLY | SWT.DROP_DOWN);
        // Adds one entry per LMRole constant, using its name(), so LMRole.valueOf in okPressed
        // maps the text back to the constant.
        for (LMRole lmRole : LMRole.values()) {
            roleCombo.add(lmRole.name());
        }
        roleCombo.setText(LMRole.getDefaultRole().name());

        activeCheck = UIUtils.createCheckbox(infoPanel, "Active", "User is active", true, 1);

        // Checked by default, so local credentials are stored unless the box is cleared.
        localCheck = UIUtils.createCheckbox(infoPanel, "Local", "Use local credentials", true, 1);

        return composite;
    }

    @Override
    protected void okPressed() {
        // The name is lowercased, so "Alice" is created as "alice"; that same name is used for the
        // credentials and for the returned user.
        final String username = usernameText.getText().toLowerCase();
        final boolean isActive = activeCheck.getSelection();
        // The read-only combo holds only role names, so valueOf finds a constant.
        final LMRole lmRole = LMRole.valueOf(roleCombo.getText());
        final boolean isLocal = localCheck.getSelection();

        try {
            // The user is created with an empty meta parameter map.
            TeamManager.getInstance().getAdminController().createUser(username, Collections.emptyMap(), isActive, lmRole.name());
            if (isLocal) {
                // The credentials hold only the user name under "user" for the "local" provider;
                // no password is set here. If this call fails, the user created just above is not
                // removed by this method.
                Map<String, Object> credentials = new LinkedHashMap<>();
                credentials.put("user", username);
                TeamManager.getInstance().getAdminController().setUserCredentials(username, "local", credentials);
            }
        } catch (DBException e) {
            DBWorkbench.getPlatformUI().showError(TeamAdminMessages.user_create_error_title, null, e);
            return;
        }

        // Reached only when every controller call succeeded.
        this.newUser = new SMUser(username, isActive, lmRole.name());

        super.okPressed();
    }

    /**
     * Null until OK completes successfully.
     */
    public SMUser getNewUser() {
        return newUser;
    }
}
