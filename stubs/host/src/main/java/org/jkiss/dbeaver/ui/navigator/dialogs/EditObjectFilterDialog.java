// Stand-in for the host platform's navigator filter dialog: include and exclude masks and whether the filter is on.
package org.jkiss.dbeaver.ui.navigator.dialogs;

import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.app.DBPDataSourceRegistry;
import org.jkiss.dbeaver.model.struct.DBSObjectFilter;
import org.jkiss.dbeaver.ui.UIIcon;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.dialogs.BaseDialog;

public class EditObjectFilterDialog extends BaseDialog {

    protected DBSObjectFilter filter;
    private Button enableButton;
    private Text includeText;
    private Text excludeText;

    /**
     * This stub ignores the registry and globalFilter arguments. DBeaver's dialog uses the
     * registry for saved named filters and the flag for its global-filter controls.
     */
    public EditObjectFilterDialog(Shell shell, DBPDataSourceRegistry dsRegistry, String objectTitle, @NotNull DBSObjectFilter filter, boolean globalFilter) {
        super(shell, "Filter " + objectTitle, UIIcon.EDIT);
        this.filter = new DBSObjectFilter(filter);
    }

    @Override
    protected Composite createDialogArea(Composite parent) {
        Composite composite = super.createDialogArea(parent);
        createHeaderControls(composite);
        enableButton = UIUtils.createCheckbox(composite, "Enable", false);
        Composite masks = UIUtils.createComposite(composite, 2);
        masks.setLayoutData(new GridData(GridData.FILL_BOTH));
        includeText = createMaskText(masks, "Include (one mask a line, % or * for any characters)");
        excludeText = createMaskText(masks, "Exclude");
        loadFilter(filter);
        return composite;
    }

    protected void createHeaderControls(@NotNull Composite composite) {
    }

    @NotNull
    public DBSObjectFilter getFilter() {
        return filter;
    }

    protected void loadFilter(@NotNull DBSObjectFilter source) {
        enableButton.setSelection(source.isEnabled());
        includeText.setText(String.join("\n", source.getInclude()));
        excludeText.setText(String.join("\n", source.getExclude()));
    }

    protected void saveFilter(@NotNull DBSObjectFilter target) {
        target.setEnabled(enableButton.getSelection());
        target.setInclude(splitMasks(includeText.getText()));
        target.setExclude(splitMasks(excludeText.getText()));
    }

    @Override
    protected void okPressed() {
        saveFilter(filter);
        super.okPressed();
    }

    private static Text createMaskText(Composite parent, String label) {
        UIUtils.createControlLabel(parent, label);
        Text text = new Text(parent, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.widthHint = 300;
        gd.heightHint = 80;
        text.setLayoutData(gd);
        return text;
    }

    private static List<String> splitMasks(String text) {
        return Arrays.stream(text.split("[\\r\\n,]+")).map(String::trim).filter(s -> !s.isEmpty()).toList();
    }
}
