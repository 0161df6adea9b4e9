/*
 * Checks the team choice that RemoteSchedulerDialogConfigurator adds to a schedule dialog. As
 * admin it lists the teams, preselects one and on save writes the chosen team id under SUBJECT; a
 * second control built on the same shell and configuration then shows the stored choice. As
 * developer no control is created and the stored value survives saving. configure appends a
 * composite to the shared shell each time, and combo reads the second child of the composite at an
 * index.
 */
package com.renritor.team.shed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renritor.team.TestServer;

import java.nio.file.Path;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.jkiss.dbeaver.model.task.DBTTaskScheduleConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RemoteSchedulerDialogConfiguratorTest {

    private static final String SUBJECT = "shared.credentials.default.subject";

    @TempDir
    Path dir;
    /**
     * Shared by every configure call in a test, so composites pile up at indexes 0 and 1.
     */
    private final Shell shell = new Shell(Display.getDefault());
    private final DBTTaskScheduleConfiguration configuration = new DBTTaskScheduleConfiguration();

    @Test
    void preselectsTheDefaultTeamThenTheStoredChoice() throws Exception {
        try (TestServer server = TestServer.start()) {
            server.workspace(dir, "admin", "admin");
            RemoteSchedulerDialogConfigurator configurator = configure();
            Combo combo = combo(0);
            assertArrayEquals(new String[]{"Administrators", "Developers", "Analysts"}, combo.getItems());
            // Developers is preselected though Administrators is listed first.
            assertEquals("Developers", combo.getText());
            combo.select(2);
            configurator.saveSettings(configuration);
            // The stored value is the team id analysts, not its label Analysts.
            assertEquals("analysts", configuration.properties.get(SUBJECT));
            configure();
            // The second control sits at index 1 and reads the stored id back as its label.
            assertEquals("Analysts", combo(1).getText());
        }
    }

    @Test
    void showsNoTeamsWithoutAdminController() throws Exception {
        try (TestServer server = TestServer.start()) {
            server.workspace(dir, "developer", "developer");
            configuration.properties.put(SUBJECT, "analysts");
            configure().saveSettings(configuration);
            // Without the admin controller nothing is added to the shell at all.
            assertEquals(0, shell.getChildren().length);
            assertEquals("analysts", configuration.properties.get(SUBJECT));
        }
    }

    private RemoteSchedulerDialogConfigurator configure() {
        RemoteSchedulerDialogConfigurator configurator = new RemoteSchedulerDialogConfigurator();
        configurator.createControl(shell, configuration, () -> { });
        return configurator;
    }

    private Combo combo(int index) {
        return (Combo) ((Composite) shell.getChildren()[index]).getChildren()[1];
    }
}
