/*
 * Edits credentials of connection h2-sales in project s_shared through the real dialogs and checks
 * on TestServer where they end up: per user with secret storage, inside the connection without it,
 * and as team credentials through Manage. Each salesDb call opens a fresh workspace for a user and
 * reads the connection again, so an assertion sees only what the server kept. Nested dialogs are
 * answered by tasks queued on the Display before the click that opens them.
 */
package com.renritor.team.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renritor.team.TestServer;
import com.renritor.team.workspace.TeamProjectImpl;
import com.renritor.team.workspace.TeamWorkspaceImpl;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.jkiss.dbeaver.model.secret.DBSSecretController;
import org.jkiss.dbeaver.registry.DataSourceDescriptor;
import org.jkiss.dbeaver.registry.configurator.DBPConnectionEditIntention;
import org.jkiss.dbeaver.ui.dialogs.connection.AuthModelSelector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConnectionCredentialsTest {

    @TempDir
    Path dir;

    /** Job 9: OK keeps the user's own credentials on the server: they connect after a restart, another user does not get them. */
    @Test
    void editedCredentialsAreTheUsersOnTheServer() throws Exception {
        try (TestServer server = TestServer.start()) {
            EditConnectionCredentialsDialog dialog = new EditConnectionCredentialsDialog(new Shell(), salesDb(server, "developer"));
            // Non-blocking open returns at once, so the test fills every Text with sales and calls
            // okPressed itself.
            dialog.setBlockOnOpen(false);
            dialog.open();
            dialog.loadSettings();
            texts(dialog.getShell()).forEach(t -> t.setText("sales"));
            dialog.okPressed();
            // A new workspace of the same user connects with what OK saved.
            assertTrue(salesDb(server, "developer").connect(null));
            DataSourceDescriptor other = salesDb(server, "analyst");
            // Secrets are resolved through the analyst's own project controller, and no user name
            // comes back.
            other.resolveSecrets(DBSSecretController.getProjectSecretController(other.getProject()));
            assertNull(other.getConnectionConfiguration().getUserName());
        }
    }

    /** Job 9: in a project without secret storage OK saves the credentials with the connection and closes. */
    @Test
    void withoutSecretStorageOkSavesTheConnection() throws Exception {
        try (TestServer server = TestServer.start()) {
            TeamWorkspaceImpl workspace = server.workspace(dir, "developer", "developer");
            // Anonymous subclass turns secret storage off for this one project object only.
            TeamProjectImpl project = new TeamProjectImpl(workspace, workspace.getResourceController().getProject("s_shared")) {
                @Override
                public boolean isUseSecretStorage() {
                    return false;
                }
            };
            EditConnectionCredentialsDialog dialog = new EditConnectionCredentialsDialog(new Shell(),
                project.getDataSourceRegistry().getDataSource("h2-sales"));
            dialog.setBlockOnOpen(false);
            dialog.open();
            dialog.loadSettings();
            texts(dialog.getShell()).forEach(t -> t.setText("sales"));
            dialog.okPressed();
            // okPressed closed the dialog, so it has no shell left.
            assertNull(dialog.getShell());
            assertTrue(salesDb(server, "developer").connect(null));
        }
    }

    /** Job 10: Manage shares the connection and sets the Developers' credentials; only admins may share. */
    @Test
    void manageSharesCredentialsWithATeam() throws Exception {
        try (TestServer server = TestServer.start()) {
            DataSourceDescriptor edited = salesDb(server, "admin");
            SharedCredentialsConfigurator configurator = configurator(edited);
            // Queued in order: the MessageDialog confirmation acts first, and its action queues
            // the handler for the manage dialog; both end on their default button.
            answer(MessageDialog.class, confirm -> answer(SharedCredentialsManageDialog.class, manage -> {
                // Row 1 of the teams table is chosen and Selection fired by hand, then every Text
                // gets sales before Save.
                Table teams = (Table) controls(manage).stream().filter(Table.class::isInstance).findFirst().orElseThrow();
                teams.setSelection(1);
                teams.notifyListeners(SWT.Selection, null);
                texts(manage).forEach(t -> t.setText("sales"));
                click(manage, "Save");
            }));
            // Manage is looked up among the controls of the check box's parent.
            click(configurator.sharedCredentialsCheck.getParent(), "Manage");
            configurator.saveSettings(edited);
            assertTrue(edited.isSharedCredentials());
            DataSourceDescriptor developers = salesDb(server, "developer");
            assertTrue(developers.connect(null));
            Button check = configurator(developers).sharedCredentialsCheck;
            // For a developer the check box is disabled and alone in its parent, so no Manage
            // button is shown.
            assertFalse(check.isEnabled() || check.getParent().getChildren().length > 1);
            // For analyst no check box is created.
            assertNull(configurator(salesDb(server, "analyst")).sharedCredentialsCheck);
        }
    }

    private DataSourceDescriptor salesDb(TestServer server, String user) throws Exception {
        TeamWorkspaceImpl workspace = server.workspace(dir, user, user);
        return (DataSourceDescriptor) new TeamProjectImpl(workspace, workspace.getResourceController().getProject("s_shared"))
            .getDataSourceRegistry().getDataSource("h2-sales");
    }

    private static SharedCredentialsConfigurator configurator(DataSourceDescriptor ds) {
        // The selector is built in credentials-only mode and passed as both of the first two
        // arguments to createControl.
        AuthModelSelector selector = new AuthModelSelector(new Shell(), ds, DBPConnectionEditIntention.CREDENTIALS_ONLY, null);
        SharedCredentialsConfigurator configurator = new SharedCredentialsConfigurator();
        configurator.createControl(selector, selector, () -> { });
        return configurator;
    }

    // Acts on the next dialog of the type once it is open, then presses its default button (OK, Yes).
    private static void answer(Class<?> type, Consumer<Shell> action) {
        Display display = Display.getDefault();
        display.asyncExec(() -> {
            // JFace windows store themselves as their shell's data, so the shell is matched by the
            // dialog class; orElseThrow fails if none is open yet.
            Shell shell = Arrays.stream(display.getShells()).filter(s -> type.isInstance(s.getData())).findFirst().orElseThrow();
            action.accept(shell);
            shell.getDefaultButton().notifyListeners(SWT.Selection, null);
        });
    }

    /**
     * Presses the first Button, in tree order, whose text equals text exactly.
     */
    private static void click(Composite parent, String text) {
        controls(parent).stream().filter(c -> c instanceof Button b && b.getText().equals(text)).findFirst().orElseThrow()
            .notifyListeners(SWT.Selection, null);
    }

    private static List<Text> texts(Shell shell) {
        return controls(shell).stream().filter(Text.class::isInstance).map(Text.class::cast).toList();
    }

    private static List<Control> controls(Control control) {
        // The control itself comes first, then its descendants depth-first.
        List<Control> all = new ArrayList<>(List.of(control));
        if (control instanceof Composite composite) {
            Arrays.stream(composite.getChildren()).forEach(child -> all.addAll(controls(child)));
        }
        return all;
    }
}
