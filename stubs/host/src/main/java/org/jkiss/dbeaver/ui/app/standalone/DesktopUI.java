// Stand-in for the host platform's desktop user interface facade (dialogs and notifications).
package org.jkiss.dbeaver.ui.app.standalone;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.runtime.ui.DBPPlatformUI;

public class DesktopUI implements DBPPlatformUI {

    private static final Log log = Log.getLog(DesktopUI.class);

    @Override
    public void showError(@Nullable String title, @Nullable String message, @Nullable Throwable error) {
        log.error(title + (message == null ? "" : ": " + message), error);
        Set<String> lines = new LinkedHashSet<>();
        if (message != null) {
            lines.add(message);
        }
        for (Throwable cause = error; cause != null && cause.getCause() != cause; cause = cause.getCause()) {
            if (cause.getMessage() != null) {
                lines.add(cause.getMessage());
            }
        }
        if (lines.isEmpty() && error != null) {
            lines.add(error.getClass().getName());
        }
        open(MessageDialog.ERROR, title, String.join("\n", lines));
    }

    @Override
    public void showError(@Nullable String title, @Nullable String message) {
        showError(title, message, null);
    }

    @Override
    public void showMessageBox(@Nullable String title, @Nullable String message, boolean error) {
        open(error ? MessageDialog.ERROR : MessageDialog.INFORMATION, title, message);
    }

    @Override
    public void showWarningMessageBox(@Nullable String title, @Nullable String message) {
        open(MessageDialog.WARNING, title, message);
    }

    private static void open(int kind, @Nullable String title, @Nullable String message) {
        Display display = Display.getCurrent();
        if (display == null && PlatformUI.isWorkbenchRunning()) {
            display = PlatformUI.getWorkbench().getDisplay();
        }
        if (display == null || display.isDisposed()) {
            log.info(title + ": " + message);
            return;
        }
        Display uiDisplay = display;
        uiDisplay.syncExec(() -> MessageDialog.open(
            kind, uiDisplay.getActiveShell(), title == null ? "" : title, message == null ? "" : message, SWT.NONE));
    }
}
