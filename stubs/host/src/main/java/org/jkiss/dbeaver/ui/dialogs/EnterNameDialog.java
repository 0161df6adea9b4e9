// Stand-in for the host platform's dialog that asks for one name.
package org.jkiss.dbeaver.ui.dialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jkiss.dbeaver.ui.UIUtils;

public class EnterNameDialog extends BaseDialog {

    private final String propertyName;
    private final String propertyValue;
    private Text nameText;
    private String result;

    public EnterNameDialog(Shell parentShell, String propertyName, String propertyValue) {
        super(parentShell, propertyName, null);
        this.propertyName = propertyName;
        this.propertyValue = propertyValue;
    }

    public static String chooseName(Shell parentShell, String propertyName, String propertyValue) {
        EnterNameDialog dialog = new EnterNameDialog(parentShell, propertyName, propertyValue);
        return dialog.open() == IDialogConstants.OK_ID ? dialog.getResult() : null;
    }

    public String getResult() {
        return result;
    }

    @Override
    protected Composite createDialogArea(Composite parent) {
        Composite area = super.createDialogArea(parent);
        Composite composite = UIUtils.createComposite(area, 1);
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));
        createControlsBeforeName(composite);
        Composite namePanel = UIUtils.createComposite(composite, 2);
        namePanel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        nameText = UIUtils.createLabelText(namePanel, propertyName, propertyValue, SWT.BORDER);
        GridData gd = (GridData) nameText.getLayoutData();
        gd.widthHint = 300;
        nameText.addModifyListener(e -> updateButtons());
        createControlsAfterName(composite);
        return area;
    }

    protected void createControlsBeforeName(Composite composite) {
    }

    protected void createControlsAfterName(Composite composite) {
    }

    @Override
    protected Control createContents(Composite parent) {
        Control contents = super.createContents(parent);
        updateButtons();
        nameText.setFocus();
        return contents;
    }

    @Override
    protected void okPressed() {
        result = nameText.getText().trim();
        super.okPressed();
    }

    private void updateButtons() {
        enableButton(IDialogConstants.OK_ID, !nameText.getText().trim().isEmpty());
    }
}
