/*
 * Asks the user to enter a server URL by hand, using a name-entry dialog that starts from the
 * given URL. A hint label sits above the input field. Below it, a link with one anchor opens the
 * deployment instructions in a web browser. Shell setup and the dialog area are left to the base
 * class.
 */
package com.renritor.team.ui;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.dialogs.EnterNameDialog;

class ServerAddressDialog extends EnterNameDialog {

    public ServerAddressDialog(Shell parentShell, String serverURL) {
        // Passes the fixed title and serverURL on to the base name dialog.
        super(parentShell, "DBeaver server URL", serverURL);
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
    }

    @Override
    protected void createControlsBeforeName(Composite composite) {
        Composite panel = UIUtils.createComposite(composite, 1);
        // The 500-pixel width hint keeps the two-line hint from stretching the dialog. A height of
        // SWT.DEFAULT leaves the height to the layout.
        panel.setLayoutData(GridDataFactory.create(GridData.HORIZONTAL_ALIGN_FILL | GridData.FILL_HORIZONTAL).hint(500, SWT.DEFAULT).create());
        Label hintLabel = new Label(panel, SWT.NONE);
        hintLabel.setText(
            "Could not determine server URL automatically.\nPlease specify it manually.");
        hintLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.FILL_HORIZONTAL));
    }

    @Override
    protected void createControlsAfterName(Composite composite) {
        // The <a> markup makes only "deployment instructions" clickable, and the rest of the text
        // is plain.
        Link docsLink = new Link(composite, SWT.NONE);
        docsLink.setText("""
            If you don't know the URL then ask your system administrator.
            Also you can read <a>deployment instructions</a>
            """);
        // The listener ignores which anchor was selected. Since there is only one, every click
        // opens the same instructions page.
        docsLink.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            UIUtils.openWebBrowser("https://docs.example/team-edition/Getting-started/");
        }));
    }

    @Override
    protected Composite createDialogArea(Composite parent) {
        return super.createDialogArea(parent);
    }


}
