/*
 * Adds a team picker to the task schedule dialog and keeps the chosen team's id in the schedule
 * configuration properties under "shared.credentials.default.subject". createControl reads every
 * team once into teams, in the same order as the combo items, so a combo index maps straight to a
 * teams entry. loadSettings selects the stored id, or else the application's default team.
 * saveSettings writes back the selected team's id, or removes the key when nothing is selected.
 */
package com.renritor.team.shed;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.secret.DBSDefaultTeamProvider;
import org.jkiss.dbeaver.model.security.SMAdminController;
import org.jkiss.dbeaver.model.security.user.SMTeam;
import org.jkiss.dbeaver.model.task.DBTTaskScheduleConfiguration;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.IObjectPropertyConfigurator;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.utils.CommonUtils;

public class RemoteSchedulerDialogConfigurator implements
    IObjectPropertyConfigurator<DBTTaskScheduleConfiguration, DBTTaskScheduleConfiguration> {

    private static final Log log = Log.getLog(RemoteSchedulerDialogConfigurator.class);

    private Combo teamCombo;
    /**
     * Parallel to the combo items: combo index i is teams[i]. Stays null if reading teams failed.
     */
    private SMTeam[] teams;

    @Override
    public void createControl(Composite parent, DBTTaskScheduleConfiguration configuration, Runnable propertyChangeListener) {
        // Null here means the workspace session offers no admin controller.
        SMAdminController adminController = DBUtils.getAdapter(
            SMAdminController.class, DBWorkbench.getPlatform().getWorkspace().getWorkspaceSession());
        // No control is built here; teamCombo stays null, so load and save do nothing and the
        // page reports incomplete.
        if (adminController == null) {
            return;
        }

        Composite teamComposite = UIUtils.createComposite(parent, 2);
        teamCombo = UIUtils.createLabelCombo(teamComposite, "Team Name", SWT.DROP_DOWN | SWT.READ_ONLY);
        teamCombo.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
        teamCombo.setEnabled(true);

        // On DBException the error is only logged and teams stays null, leaving an empty combo;
        // loadSettings then returns early and isComplete reports false.
        try {
            teams = adminController.readAllTeams();
            for (SMTeam team : teams) {
                teamCombo.add(team.getTeamName());
            }
        } catch (DBException e) {
            log.error("Error reading teams", e);
        }

        loadSettings(configuration);
    }

    @Override
    public void loadSettings(DBTTaskScheduleConfiguration configuration) {
        if (teamCombo == null || teams == null) {
            return;
        }
        // A stored value must be a String; any other type throws ClassCastException.
        String selectedTeamId = (String) configuration.properties.get("shared.credentials.default.subject");
        if (CommonUtils.isEmpty(selectedTeamId)) {
            DBSDefaultTeamProvider teamProvider = DBUtils.getAdapter(
                DBSDefaultTeamProvider.class, DBWorkbench.getPlatform().getApplication());
            if (teamProvider != null) {
                selectedTeamId = teamProvider.getDefaultTeamId();
            }
        }
        // With no id from the configuration or the default provider, the first team is selected;
        // SWT ignores select(0) on an empty combo.
        if (CommonUtils.isEmpty(selectedTeamId)) {
            teamCombo.select(0);
        } else {
            // If no team matches, the selection is left as it was. The loop keeps going after a
            // match, so with duplicate ids the last one wins.
            for (int i = 0; i < teams.length; i++) {
                SMTeam team = teams[i];
                if (CommonUtils.equalObjects(team.getTeamId(), selectedTeamId)) {
                    teamCombo.select(i);
                }
            }
        }
    }

    @Override
    public void saveSettings(DBTTaskScheduleConfiguration configuration) {
        if (teamCombo != null) {
            // The index is -1 when nothing is selected, and in that case the key is removed.
            int index = teamCombo.getSelectionIndex();
            if (index >= 0 && teams != null) {
                configuration.properties.put("shared.credentials.default.subject", teams[index].getTeamId());
            } else {
                configuration.properties.remove("shared.credentials.default.subject");
            }
        }
    }

    @Override
    public void resetSettings(DBTTaskScheduleConfiguration configuration) {
        // The key is removed right away, but the combo's new selection reaches the configuration
        // only when saveSettings runs.
        configuration.properties.remove("shared.credentials.default.subject");
        if (teamCombo != null) {
            teamCombo.select(0);
        }
    }

    @Override
    public boolean isComplete() {
        // True only when the combo was built and the teams were read.
        return teamCombo != null && teams != null;
    }
}
