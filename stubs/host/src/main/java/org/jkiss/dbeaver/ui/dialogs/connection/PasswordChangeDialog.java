// Stand-in for the host platform's dialog that sets a new password.
package org.jkiss.dbeaver.ui.dialogs.connection;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.dialogs.BaseDialog;

public class PasswordChangeDialog extends BaseDialog {

    public static class PasswordInfo {
        private String userName;
        private final String oldPassword;
        private String newPassword;

        PasswordInfo(String userName, String oldPassword) {
            this.userName = userName;
            this.oldPassword = oldPassword;
        }

        public String getUserName() {
            return userName;
        }

        public String getOldPassword() {
            return oldPassword;
        }

        public String getNewPassword() {
            return newPassword;
        }
    }

    private final PasswordInfo passwordInfo;
    private final boolean userEditable;
    private final boolean showOldPassword;
    private Text userText;
    private Text newPasswordText;
    private Text confirmText;

    public PasswordChangeDialog(Shell parentShell, String title, String userName, String oldPassword,
                                boolean userEditable, boolean showOldPassword) {
        super(parentShell, title, null);
        this.passwordInfo = new PasswordInfo(userName, oldPassword);
        this.userEditable = userEditable;
        this.showOldPassword = showOldPassword;
    }

    public PasswordInfo getPasswordInfo() {
        return passwordInfo;
    }

    @Override
    protected Composite createDialogArea(Composite parent) {
        Composite area = super.createDialogArea(parent);
        Composite panel = UIUtils.createComposite(area, 2);
        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.widthHint = 350;
        panel.setLayoutData(gd);
        userText = UIUtils.createLabelText(panel, "User name", passwordInfo.getUserName(), SWT.BORDER | (userEditable ? 0 : SWT.READ_ONLY));
        if (showOldPassword) {
            UIUtils.createLabelText(panel, "Old password", passwordInfo.getOldPassword(), SWT.BORDER | SWT.PASSWORD | SWT.READ_ONLY);
        }
        newPasswordText = UIUtils.createLabelText(panel, "New password", "", SWT.BORDER | SWT.PASSWORD);
        confirmText = UIUtils.createLabelText(panel, "Confirm password", "", SWT.BORDER | SWT.PASSWORD);
        newPasswordText.addModifyListener(e -> updateButtons());
        confirmText.addModifyListener(e -> updateButtons());
        return area;
    }

    @Override
    protected Control createContents(Composite parent) {
        Control contents = super.createContents(parent);
        updateButtons();
        newPasswordText.setFocus();
        return contents;
    }

    @Override
    protected void okPressed() {
        passwordInfo.userName = userText.getText().trim();
        passwordInfo.newPassword = newPasswordText.getText();
        super.okPressed();
    }

    private void updateButtons() {
        String password = newPasswordText.getText();
        enableButton(IDialogConstants.OK_ID, !password.isEmpty() && password.equals(confirmText.getText()));
    }
}
