// Stand-in for the host platform's notifications: a small popup window that closes by itself.
package org.jkiss.dbeaver.runtime;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPMessageType;

public class DBeaverNotifications {

    private static final Log log = Log.getLog(DBeaverNotifications.class);
    private static final int CLOSE_DELAY_MS = 5000;

    public static void showNotification(
        @NotNull String id,
        @Nullable String title,
        @Nullable String message,
        @NotNull DBPMessageType messageType,
        @Nullable Runnable feedback
    ) {
        log.info("[" + id + "] " + title + ": " + message);
        if (!PlatformUI.isWorkbenchRunning()) {
            return;
        }
        Display display = PlatformUI.getWorkbench().getDisplay();
        display.asyncExec(() -> open(display, title, message, messageType, feedback));
    }

    private static void open(Display display, String title, String message, DBPMessageType messageType, Runnable feedback) {
        if (display.isDisposed()) {
            return;
        }
        Shell shell = new Shell(display, SWT.ON_TOP | SWT.TOOL | SWT.BORDER);
        shell.setLayout(new GridLayout(2, false));
        Label icon = new Label(shell, SWT.NONE);
        icon.setImage(display.getSystemImage(switch (messageType) {
            case ERROR -> SWT.ICON_ERROR;
            case WARNING -> SWT.ICON_WARNING;
            default -> SWT.ICON_INFORMATION;
        }));
        icon.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 2));
        Label titleLabel = new Label(shell, SWT.NONE);
        titleLabel.setText(title == null ? "" : title);
        titleLabel.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
        Label text = new Label(shell, SWT.WRAP);
        text.setText(message == null ? "" : message);
        GridData textData = new GridData(GridData.FILL_BOTH);
        textData.widthHint = 300;
        text.setLayoutData(textData);

        Listener click = e -> {
            shell.dispose();
            if (feedback != null) {
                feedback.run();
            }
        };
        for (Control control : new Control[] {shell, icon, titleLabel, text}) {
            control.addListener(SWT.MouseUp, click);
        }

        Point size = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        Shell parent = display.getActiveShell();
        Rectangle area = parent != null ? parent.getBounds() : display.getPrimaryMonitor().getClientArea();
        shell.setBounds(area.x + area.width - size.x - 20, area.y + area.height - size.y - 20, size.x, size.y);
        shell.setVisible(true);
        display.timerExec(CLOSE_DELAY_MS, () -> {
            if (!shell.isDisposed()) {
                shell.dispose();
            }
        });
    }
}
