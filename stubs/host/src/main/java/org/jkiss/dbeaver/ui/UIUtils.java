// Stand-in for the host platform's UI helpers.
package org.jkiss.dbeaver.ui;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.*;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPImage;
import org.jkiss.dbeaver.model.runtime.RunnableWithResult;

public class UIUtils {

    private static final Log log = Log.getLog(UIUtils.class);

    public static Display getDisplay() {
        Display display = Display.getCurrent();
        if (display == null && PlatformUI.isWorkbenchRunning()) {
            display = PlatformUI.getWorkbench().getDisplay();
        }
        return display != null ? display : Display.getDefault();
    }

    public static void asyncExec(Runnable runnable) {
        Display display = getDisplay();
        if (!display.isDisposed()) {
            display.asyncExec(runnable);
        }
    }

    public static void syncExec(Runnable runnable) {
        Display display = getDisplay();
        if (display.getThread() == Thread.currentThread()) {
            runnable.run();
        } else if (!display.isDisposed()) {
            display.syncExec(runnable);
        }
    }

    public static <T> T syncExec(RunnableWithResult<T> runnable) {
        Object[] result = new Object[1];
        syncExec((Runnable) () -> result[0] = runnable.runWithResult());
        @SuppressWarnings("unchecked")
        T value = (T) result[0];
        return value;
    }

    public static IWorkbenchWindow getActiveWorkbenchWindow() {
        if (!PlatformUI.isWorkbenchRunning()) {
            return null;
        }
        IWorkbench workbench = PlatformUI.getWorkbench();
        IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
        if (window == null && workbench.getWorkbenchWindowCount() > 0) {
            window = workbench.getWorkbenchWindows()[0];
        }
        return window;
    }

    public static IWorkbenchWindow findActiveWorkbenchWindow() {
        return getActiveWorkbenchWindow();
    }

    public static Shell getActiveWorkbenchShell() {
        IWorkbenchWindow window = getActiveWorkbenchWindow();
        return window != null ? window.getShell() : getActiveShell();
    }

    public static Shell getActiveShell() {
        Display display = getDisplay();
        Shell shell = display.getActiveShell();
        if (shell == null) {
            IWorkbenchWindow window = getActiveWorkbenchWindow();
            shell = window != null ? window.getShell() : null;
        }
        return shell;
    }

    public static int showMessageBox(Shell shell, String title, String message, int style) {
        Integer result = syncExec(() -> {
            Shell parent = shell != null && !shell.isDisposed() ? shell : getActiveWorkbenchShell();
            Shell tempShell = parent == null ? new Shell(getDisplay()) : null;
            try {
                MessageBox box = new MessageBox(parent != null ? parent : tempShell, style | SWT.OK);
                box.setText(title == null ? "" : title);
                box.setMessage(message == null ? "" : message);
                return box.open();
            } finally {
                if (tempShell != null) {
                    tempShell.dispose();
                }
            }
        });
        return result == null ? SWT.CANCEL : result;
    }

    public static boolean confirmAction(Shell shell, String title, String question) {
        return MessageDialog.openQuestion(shell != null ? shell : getActiveWorkbenchShell(), title, question);
    }

    public static boolean confirmAction(String title, String question) {
        return confirmAction(getActiveWorkbenchShell(), title, question);
    }

    public static void openWebBrowser(String url) {
        try {
            ShellUtils.launchProgram(url);
        } catch (Exception e) {
            log.error("Can't open URL " + url, e);
        }
    }

    public static Composite createComposite(Composite parent, int columns) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(columns, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        composite.setLayout(layout);
        return composite;
    }

    public static Composite createPlaceholder(Composite parent, int columns) {
        Composite placeholder = createComposite(parent, columns);
        GridLayout layout = (GridLayout) placeholder.getLayout();
        layout.horizontalSpacing = 0;
        layout.verticalSpacing = 0;
        return placeholder;
    }

    public static Composite createTitledComposite(Composite parent, String title, int columns, int gridStyle) {
        Group group = new Group(parent, SWT.NONE);
        group.setText(title == null ? "" : title);
        group.setLayout(new GridLayout(columns, false));
        group.setLayoutData(new GridData(gridStyle));
        return group;
    }

    public static Label createLabel(Composite parent, String text) {
        Label label = new Label(parent, SWT.NONE);
        label.setText(text == null ? "" : text);
        return label;
    }

    public static Label createControlLabel(Composite parent, String text) {
        Label label = createLabel(parent, text == null ? "" : text + ":");
        label.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER));
        return label;
    }

    public static Label createEmptyLabel(Composite parent, int horizontalSpan, int verticalSpan) {
        Label label = new Label(parent, SWT.NONE);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = horizontalSpan;
        gd.verticalSpan = verticalSpan;
        label.setLayoutData(gd);
        return label;
    }

    public static Composite createWarningLabel(Composite parent, String text, int gridStyle, int horizontalSpan) {
        Composite composite = createComposite(parent, 2);
        GridData gd = new GridData(gridStyle);
        gd.horizontalSpan = horizontalSpan;
        composite.setLayoutData(gd);
        Label icon = new Label(composite, SWT.NONE);
        icon.setImage(parent.getDisplay().getSystemImage(SWT.ICON_WARNING));
        Label label = createLabel(composite, text);
        label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        return composite;
    }

    public static Text createLabelText(Composite parent, String label, String value, int style) {
        createControlLabel(parent, label);
        Text text = new Text(parent, style);
        text.setText(value == null ? "" : value);
        text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        return text;
    }

    public static Combo createLabelCombo(Composite parent, String label, int style) {
        return createLabelCombo(parent, label, null, style);
    }

    public static Combo createLabelCombo(Composite parent, String label, String toolTip, int style) {
        Label controlLabel = createControlLabel(parent, label);
        Combo combo = new Combo(parent, style);
        combo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        if (toolTip != null) {
            controlLabel.setToolTipText(toolTip);
            combo.setToolTipText(toolTip);
        }
        return combo;
    }

    public static Button createCheckbox(Composite parent, String label, boolean checked) {
        return createCheckbox(parent, label, null, checked, 1);
    }

    public static Button createCheckbox(Composite parent, String label, String toolTip, boolean checked, int horizontalSpan) {
        Button button = new Button(parent, SWT.CHECK);
        button.setText(label == null ? "" : label);
        button.setSelection(checked);
        if (toolTip != null) {
            button.setToolTipText(toolTip);
        }
        if (parent.getLayout() instanceof GridLayout) {
            GridData gd = new GridData();
            gd.horizontalSpan = horizontalSpan;
            button.setLayoutData(gd);
        }
        return button;
    }

    public static Button createPushButton(Composite parent, String label, Image image, SelectionListener listener) {
        Button button = new Button(parent, SWT.PUSH);
        if (label != null) {
            button.setText(label);
        }
        if (image != null) {
            button.setImage(image);
        }
        if (listener != null) {
            button.addSelectionListener(listener);
        }
        return button;
    }

    public static Button createDialogButton(Composite parent, String label, SelectionListener listener) {
        Button button = createPushButton(parent, label, null, listener);
        GridData gd = new GridData();
        gd.widthHint = Math.max(90, button.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
        button.setLayoutData(gd);
        return button;
    }

    public static ToolItem createToolItem(ToolBar toolBar, String toolTip, DBPImage icon, SelectionListener listener) {
        return createToolItem(toolBar, null, toolTip, icon, listener);
    }

    public static ToolItem createToolItem(ToolBar toolBar, String text, String toolTip, DBPImage icon, SelectionListener listener) {
        ToolItem item = new ToolItem(toolBar, SWT.PUSH);
        if (text != null) {
            item.setText(text);
        }
        item.setToolTipText(toolTip);
        if (icon != null) {
            item.setImage(DBeaverIcons.getImage(icon));
        }
        if (listener != null) {
            item.addSelectionListener(listener);
        }
        return item;
    }

    public static TableColumn createTableColumn(Table table, int style, String text) {
        TableColumn column = new TableColumn(table, style);
        column.setText(text == null ? "" : text);
        return column;
    }

    public static void packColumns(Table table) {
        table.setRedraw(false);
        try {
            for (TableColumn column : table.getColumns()) {
                column.pack();
            }
        } finally {
            table.setRedraw(true);
        }
    }

    public static Font modifyFont(Font font, int style) {
        FontData[] fontData = font.getFontData();
        for (FontData data : fontData) {
            data.setStyle(data.getStyle() | style);
        }
        return new Font(font.getDevice(), fontData);
    }
}
