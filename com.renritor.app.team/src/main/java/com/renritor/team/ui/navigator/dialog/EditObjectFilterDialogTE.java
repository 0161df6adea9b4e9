/*
 * A filter dialog that edits one of two copies of an object filter: the one shared by all users or
 * the current user's own. The constructor copies both filters, sets their user flags and picks
 * which one the inherited filter field starts on. The header adds a radio choice between them.
 * Each switch hands the filter being left to saveFilter and the chosen one to loadFilter.
 * getFilter and isUserFilter then report whichever copy is selected when the dialog closes.
 */
package com.renritor.team.ui.navigator.dialog;

import com.renritor.team.ui.internal.TeamMessages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.app.DBPDataSourceRegistry;
import org.jkiss.dbeaver.model.struct.DBSObjectFilter;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.navigator.dialogs.EditObjectFilterDialog;

/**
 * Filter dialog of shared projects: edits either the filter shared with all users or the current
 * user's own filter. Without the permission to change the shared filter only the user's own
 * filter is edited and the choice is disabled.
 */
public class EditObjectFilterDialogTE extends EditObjectFilterDialog {

    /**
     * A copy of the caller's shared filter with its user flag forced off, so edits made here never
     * touch the caller's object.
     */
    private final DBSObjectFilter allUsersFilter;
    /**
     * A copy of the caller's user filter with its user flag forced on; isUserFilter depends on
     * this flag.
     */
    private final DBSObjectFilter currentUserFilter;
    private final boolean isStartWithUserFilter;
    private final boolean canChangeAllUsersFilter;

    private Button allUsersButton;
    private Button currentUserButton;

    public EditObjectFilterDialogTE(
        Shell shell,
        DBPDataSourceRegistry dsRegistry,
        String objectTitle,
        @NotNull DBSObjectFilter allUsersFilter,
        @NotNull DBSObjectFilter currentUserFilter,
        boolean isStartWithUserFilter,
        boolean canChangeAllUsersFilter
    ) {
        // The base dialog receives the caller's original shared filter, but the inherited filter
        // field is reassigned at the end of this constructor. For example, start-with-user false
        // and permission true picks the shared copy, while no permission picks the user copy
        // whatever the start flag says.
        super(shell, dsRegistry, objectTitle, allUsersFilter, false);
        this.allUsersFilter = new DBSObjectFilter(allUsersFilter);
        this.allUsersFilter.setUserFilter(false);
        this.currentUserFilter = new DBSObjectFilter(currentUserFilter);
        this.currentUserFilter.setUserFilter(true);
        this.isStartWithUserFilter = isStartWithUserFilter;
        this.canChangeAllUsersFilter = canChangeAllUsersFilter;
        // Without the permission the dialog can only edit the user's own filter.
        this.filter = isStartWithUserFilter || !canChangeAllUsersFilter ? this.currentUserFilter : this.allUsersFilter;
    }

    @Override
    protected void createHeaderControls(@NotNull Composite composite) {
        Composite choicePanel = UIUtils.createComposite(composite, 3);
        choicePanel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        Label choiceLabel = UIUtils.createControlLabel(choicePanel, TeamMessages.dialog_filter_custom_user_filter_label);
        choiceLabel.setToolTipText(TeamMessages.dialog_filter_custom_user_filter_label_tooltip);

        allUsersButton = new Button(choicePanel, SWT.RADIO);
        allUsersButton.setText(TeamMessages.dialog_filter_custom_user_filter_all_users_label);
        currentUserButton = new Button(choicePanel, SWT.RADIO);
        currentUserButton.setText(TeamMessages.dialog_filter_custom_user_filter_current_user_label);

        // A reference comparison is enough here because the constructor always sets filter to one
        // of the two copies.
        boolean userMode = filter == currentUserFilter;
        allUsersButton.setSelection(!userMode);
        currentUserButton.setSelection(userMode);

        // Without the permission both buttons are disabled and no listeners are attached, so the
        // selection stays on the user filter for the dialog's whole life.
        if (!canChangeAllUsersFilter) {
            allUsersButton.setEnabled(false);
            currentUserButton.setEnabled(false);
            UIUtils.createWarningLabel(
                composite,
                TeamMessages.dialog_filter_custom_user_filter_label_change_forbidden_label,
                GridData.FILL_HORIZONTAL,
                1
            );
            return;
        }
        // Radio buttons report both the deselected and the selected button; only the selected one
        // switches the filter.
        allUsersButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            if (allUsersButton.getSelection()) {
                switchFilter(false);
            }
        }));
        currentUserButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            if (currentUserButton.getSelection()) {
                switchFilter(true);
            }
        }));
    }

    private void switchFilter(boolean toUserFilter) {
        DBSObjectFilter target = toUserFilter ? currentUserFilter : allUsersFilter;
        // Picking the choice that is already active does nothing, so the editor state is neither
        // saved nor reloaded.
        if (target == filter) {
            return;
        }
        // Leaving an existing user filter drops it when the dialog is confirmed, so this is asked
        // first; a refusal restores the previous choice.
        if (!toUserFilter && isStartWithUserFilter && !UIUtils.confirmAction(
            getShell(),
            TeamMessages.dialog_filter_remove_custom_user_filter_title,
            TeamMessages.dialog_filter_remove_custom_user_filter_question)
        ) {
            // SWT has already moved the radio selection to the shared button, so it is moved back
            // to match the filter that stays active.
            allUsersButton.setSelection(false);
            currentUserButton.setSelection(true);
            return;
        }
        // The order matters: the filter being left must be saved before the field changes, or the
        // edits would be written into the target filter instead.
        saveFilter(filter);
        filter = target;
        loadFilter(filter);
    }

    @NotNull
    @Override
    public DBSObjectFilter getFilter() {
        // Returns the selected copy, never the caller's original filter.
        return filter;
    }

    public boolean isUserFilter() {
        return filter.isUserFilter();
    }
}
