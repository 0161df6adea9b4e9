/*
 * Shows a dialog while an interactive authentication runs. It opens the process URL in an embedded
 * browser or an external program, then shows a looping progress bar and a cancel button. A
 * background job polls the process for completion at its update period and closes the dialog
 * through OK when it finishes or fails. Cancelling marks the process canceled. A second job only
 * animates the progress bar until the bar is disposed.
 */
package com.renritor.team.ui;

import com.renritor.model.auth.SMAuthProcessInteractive;
import com.renritor.team.ui.internal.TeamMessages;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.core.DBeaverActivator;
import org.jkiss.dbeaver.model.runtime.AbstractJob;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.ui.ShellUtils;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.dialogs.BaseDialog;
import org.jkiss.utils.CommonUtils;

public class AuthProgressDialog extends BaseDialog {

    private static final Log log = Log.getLog(AuthProgressDialog.class);

    /**
     * Supplies the title, image, URL and poll period, and is polled for completion.
     */
    private final SMAuthProcessInteractive<?> callback;
    /**
     * Set by the polling job. Once it is true, updateStatus returns at once and the job stops
     * rescheduling.
     */
    private boolean authFinished;
    private ProgressBar progressBar;
    private int tickCount;

    public AuthProgressDialog(Shell parentShell, SMAuthProcessInteractive<?> callback) {
        super(parentShell, callback.getTitle(), callback.getImage());
        this.callback = callback;
    }

    @Override
    protected Composite createDialogArea(Composite parent) {
        initializeBounds();

        Composite authGroup = new Composite(parent, SWT.NONE);
        GridLayout gl = new GridLayout(1, false);
        gl.marginHeight = 10;
        gl.marginWidth = 10;
        authGroup.setLayout(gl);
        GridData gd  = new GridData(GridData.FILL_BOTH);
        authGroup.setLayoutData(gd);

        String authenticationURL = callback.getAuthenticationURL();
        // With this preference set, the URL loads in an embedded browser sized 600 by 500. If
        // creating the browser fails, the URL is launched externally instead, so the user can
        // still authenticate.
        if (DBeaverActivator.getInstance().getPreferences().getBoolean("ui.use.redirect.auth")) {
            try {
                gd = new GridData(GridData.FILL_BOTH);
                gd.widthHint = 600;
                gd.heightHint = 500;
                Browser faBrowser = new Browser(authGroup, SWT.BORDER);
                faBrowser.setLayoutData(gd);
                faBrowser.setUrl(authenticationURL);
            } catch (Exception exception) {
                log.warn("Error launching embedded browser", exception);
                ShellUtils.launchProgram(authenticationURL);
            }
        } else {
            ShellUtils.launchProgram(authenticationURL);
        }

        Label titleLabel = new Label(authGroup, SWT.NONE);
        titleLabel.setText(callback.getTitle());
        titleLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));

        progressBar = new ProgressBar(authGroup, SWT.HORIZONTAL | SWT.SMOOTH);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.widthHint = 300;
        progressBar.setLayoutData(gd);
        progressBar.setMinimum(0);
        progressBar.setMaximum(100);

        Label hintLabel = new Label(authGroup, SWT.NONE);
        hintLabel.setText("Waiting for authentication result. Press cancel to interrupt.");
        hintLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));

        gd = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
        gd.widthHint = 120;
        Button cancelButton = new Button(authGroup, SWT.PUSH);
        cancelButton.setLayoutData(gd);
        cancelButton.setText("Cancel");
        cancelButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> cancelPressed()));

        // Schedule update job (it will schedule itself again if not finished)
        new UpdateJob().schedule(callback.getUpdatePeriod());

        // Advances the bar one step every 100 ms and wraps it, so tick 250 shows 50. It
        // reschedules only while the bar exists, so it stops once the dialog is disposed.
        new AbstractJob("Progress bar") {
            @Override
            public IStatus run(DBRProgressMonitor monitor) {
                UIUtils.syncExec(() -> {
                    if (!progressBar.isDisposed()) {
                        tickCount++;
                        progressBar.setSelection(tickCount % 100);
                        schedule(100);
                    }
                });
                return Status.OK_STATUS;
            }
        }.schedule(100);

        return authGroup;
    }

    /**
     * Left empty so the dialog has no standard buttons; the cancel button in the dialog area takes
     * their place.
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
    }

    @Override
    protected Control createButtonBar(Composite parent) {
        return UIUtils.createPlaceholder(parent, 1);
    }


    /**
     * Runs on the job thread. A DBException also counts as finished: the error is shown in a
     * message box synchronously on the UI thread, and then the dialog is closed through okPressed
     * asynchronously. Closing with OK therefore does not by itself mean the authentication
     * succeeded.
     */
    void updateStatus(DBRProgressMonitor monitor) {
        if (authFinished) {
            return;
        }
        try {
            authFinished = callback.checkForCompletion(monitor);
        } catch (DBException e) {
            UIUtils.syncExec((Runnable) () -> UIUtils.showMessageBox(getShell(), TeamMessages.auth_error_title, CommonUtils.notEmpty(e.getMessage()), SWT.ICON_ERROR));
            log.error(e);
            authFinished = true;
        }
        if (authFinished) {
            UIUtils.asyncExec(this::okPressed);
        }
    }

    @Override
    protected void cancelPressed() {
        // The process is flagged before the dialog closes, so it can see the cancellation.
        callback.setCanceled(true);
        super.cancelPressed();
    }

    /**
     * Polls once per update period and reschedules itself until authFinished is true.
     */
    private class UpdateJob extends AbstractJob {
        protected UpdateJob() {
            super("Update authentication status");
        }

        @Override
        protected IStatus run(DBRProgressMonitor monitor) {
            updateStatus(monitor);
            if (!authFinished) {
                schedule(callback.getUpdatePeriod());
            }
            return Status.OK_STATUS;
        }
    }

}
