// Stand-in for the host platform's dialog base: a resizable dialog with a title and an icon.
package org.jkiss.dbeaver.ui.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.jkiss.dbeaver.model.DBPImage;
import org.jkiss.dbeaver.ui.DBeaverIcons;

public class BaseDialog extends Dialog {

    private String title;
    private final DBPImage icon;

    public BaseDialog(Shell parentShell, String title, DBPImage icon) {
        super(parentShell);
        this.title = title;
        this.icon = icon;
    }

    public void setTitle(String title) {
        this.title = title;
        if (getShell() != null && !getShell().isDisposed()) {
            getShell().setText(title == null ? "" : title);
        }
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(title == null ? "" : title);
        if (icon != null) {
            newShell.setImage(DBeaverIcons.getImage(icon));
        }
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    @Override
    protected Composite createDialogArea(Composite parent) {
        return (Composite) super.createDialogArea(parent);
    }

    protected void enableButton(int buttonId, boolean enabled) {
        Button button = getButton(buttonId);
        if (button != null && !button.isDisposed()) {
            button.setEnabled(enabled);
        }
    }
}
