/*
 * Tests per-user navigator filters end to end against a TestServer, for the shared project's
 * h2-sales connection. Each test opens a workspace under the temp folder for a named user,
 * connects the connection and builds its Tables folder node. It then drives the filter dialog:
 * answer() queues an action on the SWT display that runs once the dialog is up and then presses
 * its default button. names() re-reads the folder's children to show the effect. A user's own
 * filter applies only to that user, a filter for all users applies to everyone, and the remove
 * handler or a switch of scope clears a user filter.
 */
package com.renritor.team.ui.navigator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renritor.team.TestServer;
import com.renritor.team.ui.internal.TeamMessages;
import com.renritor.team.ui.navigator.actions.NavigatorFilterPropertyTester;
import com.renritor.team.ui.navigator.actions.NavigatorHandlerFilterUserFilterRemove;
import com.renritor.team.workspace.TeamProjectImpl;
import com.renritor.team.workspace.TeamWorkspaceImpl;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jkiss.dbeaver.model.navigator.DBNDataSource;
import org.jkiss.dbeaver.model.navigator.DBNDatabaseFolder;
import org.jkiss.dbeaver.model.navigator.DBNNode;
import org.jkiss.dbeaver.model.navigator.meta.DBXTreeItem;
import org.jkiss.dbeaver.model.secret.DBSSecretController;
import org.jkiss.dbeaver.registry.DataSourceDescriptor;
import org.jkiss.dbeaver.registry.UserDBSObjectFilterUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 12 from the host's hand-over to the filter service on; the host's command and menus need the workbench. */
class UserFiltersTest {

    /**
     * The four tables the seed connection lists with no filter, already sorted because names()
     * sorts what it returns.
     */
    private static final List<String> ALL = List.of("CUSTOMERS", "ORDERS", "ORDER_ITEMS", "PRODUCTS");

    /**
     * JUnit gives each test a fresh folder, and every workspace a test opens through tables() is
     * created under it.
     */
    @TempDir
    Path dir;

    @Test
    void analystsOwnFilterIsKeptForThemAloneUntilRemoved() throws Exception {
        try (TestServer server = TestServer.start()) {
            DBNDatabaseFolder tables = tables(server, "analyst");
            // A one-slot array so the lambda, which runs on the UI thread inside the dialog, can
            // hand its finding back to the assertion after the dialog closes.
            boolean[] forbidden = new boolean[1];
            configure(tables, shell -> {
                // Both must hold: no scope radio is enabled for the analyst, and some label shows
                // the change-forbidden text.
                forbidden[0] = radios(shell).stream().noneMatch(Button::getEnabled) && find(shell, Label.class).stream()
                    .anyMatch(l -> TeamMessages.dialog_filter_custom_user_filter_label_change_forbidden_label.equals(l.getText()));
                // This is the second Text in find()'s depth-first order. "ORDER%" matches ORDERS
                // and ORDER_ITEMS, and those two drop out of the list asserted below.
                find(shell, Text.class).get(1).setText("ORDER%");
            });
            assertTrue(forbidden[0]);
            assertEquals(List.of("CUSTOMERS", "PRODUCTS"), names(tables));
            // The developer's own workspace still lists all four tables, so the analyst's filter
            // is not applied to other users.
            assertEquals(ALL, names(tables(server, "developer")));

            // A second workspace opened for the analyst still applies the filter.
            DBNDatabaseFolder restarted = tables(server, "analyst");
            assertEquals(List.of("CUSTOMERS", "PRODUCTS"), names(restarted));
            DBNNode connection = restarted.getParentNode();
            NavigatorFilterPropertyTester tester = new NavigatorFilterPropertyTester();
            // The property tester reports that the connection node has user filters to remove.
            assertTrue(tester.test(connection, NavigatorFilterPropertyTester.PROP_CAN_REMOVE_USER_FILTERS, null, null));
            // The handler gets the connection node through the "selection" variable. The context's
            // default variable is a placeholder object.
            EvaluationContext context = new EvaluationContext(null, new Object());
            context.addVariable("selection", new StructuredSelection(connection));
            // Queued before execute so that any dialog the handler opens is closed through its
            // default button.
            answer(shell -> { });
            new NavigatorHandlerFilterUserFilterRemove().execute(new ExecutionEvent(null, Map.of(), null, context));
            // After removal the tester reports nothing to remove, and the analyst sees all four
            // tables again.
            assertFalse(tester.test(connection, NavigatorFilterPropertyTester.PROP_CAN_REMOVE_USER_FILTERS, null, null));
            assertEquals(ALL, names(tables(server, "analyst")));
        }
    }

    @Test
    void developerChangesTheAllUsersFilterAndLeavingTheirOwnDropsIt() throws Exception {
        try (TestServer server = TestServer.start()) {
            DBNDatabaseFolder tables = tables(server, "developer");
            configure(tables, shell -> {
                // Selects the second scope radio. The "CUST%" pattern set after it removes
                // CUSTOMERS, as the next assertion shows.
                click(radios(shell).get(1));
                find(shell, Text.class).get(1).setText("CUST%");
            });
            assertEquals(List.of("ORDERS", "ORDER_ITEMS", "PRODUCTS"), names(tables));
            configure(tables, shell -> {
                // Queued from inside this action, so it runs after the action. It then presses the
                // default button of whatever shell is topmost, which here is the question that
                // switching scope brings up.
                answer(question -> { });
                // Switches to the first radio, the scope that everyone sees. With "PRODUCTS" in
                // the pattern field, both users lose PRODUCTS and get CUSTOMERS back, and the
                // developer's own filter is gone.
                click(radios(shell).get(0));
                find(shell, Text.class).get(1).setText("PRODUCTS");
            });
            assertFalse(UserDBSObjectFilterUtils.hasUserFilters(tables.getDataSourceContainer()));
            assertEquals(List.of("CUSTOMERS", "ORDERS", "ORDER_ITEMS"), names(tables(server, "developer")));
            assertEquals(List.of("CUSTOMERS", "ORDERS", "ORDER_ITEMS"), names(tables(server, "analyst")));
        }
    }

    // The Tables folder of the seed's connection, connected in a new workspace of the user.
    private DBNDatabaseFolder tables(TestServer server, String user) throws Exception {
        TeamWorkspaceImpl workspace = server.workspace(dir, user, user);
        TeamProjectImpl project = new TeamProjectImpl(workspace, workspace.getResourceController().getProject("s_shared"));
        DataSourceDescriptor ds = (DataSourceDescriptor) project.getDataSourceRegistry().getDataSource("h2-sales");
        // Credentials are set and persisted through the project's secret controller before
        // connect(null).
        ds.getConnectionConfiguration().setUserName("sales");
        ds.getConnectionConfiguration().setUserPassword("sales");
        ds.persistSecrets(DBSSecretController.getProjectSecretController(project));
        ds.connect(null);
        // The folder hangs off a data source node that has no parent node.
        return new DBNDatabaseFolder(new DBNDataSource(null, ds), DBXTreeItem.TABLES);
    }

    private static List<String> names(DBNDatabaseFolder folder) throws Exception {
        // Without the reset the folder could return children loaded before the last filter change.
        // The result is sorted so lists compare regardless of load order.
        folder.resetChildren();
        return folder.getChildren(null).stream().map(DBNNode::getNodeName).sorted().toList();
    }

    private static void configure(DBNDatabaseFolder tables, Consumer<Shell> action) throws Exception {
        // Queued first, so the action is already pending when configFilterInDialog opens the
        // dialog.
        answer(action);
        new UIServiceFilterConfigTEImpl().configFilterInDialog(null, tables, tables, DBXTreeItem.TABLES);
    }

    // Acts on the next dialog once it is open, then presses its default button (OK, Yes).
    private static void answer(Consumer<Shell> action) {
        Display display = Display.getDefault();
        display.asyncExec(() -> {
            // Takes the first visible shell that has no visible child shell, which is the
            // innermost open dialog. orElseThrow fails the runnable when no shell is open.
            Shell shell = Arrays.stream(display.getShells())
                .filter(s -> s.isVisible() && Arrays.stream(s.getShells()).noneMatch(Shell::isVisible)).findFirst().orElseThrow();
            action.accept(shell);
            // Fires the default button's Selection listeners, so the dialog acts as if OK or Yes
            // were pressed.
            shell.getDefaultButton().notifyListeners(SWT.Selection, null);
        });
    }

    private static <T> List<T> find(Control control, Class<T> type) {
        // The control itself comes first, then each child's matches in getChildren order, depth
        // first. Index positions in the tests depend on this order.
        List<T> found = new ArrayList<>(type.isInstance(control) ? List.of(type.cast(control)) : List.of());
        // Only a Composite has children, so other controls end the recursion.
        for (Control child : control instanceof Composite composite ? composite.getChildren() : new Control[0]) {
            found.addAll(find(child, type));
        }
        return found;
    }

    private static List<Button> radios(Shell shell) {
        // SWT uses the Button class for push, check and radio buttons alike, so the style bit
        // picks out the radios.
        return find(shell, Button.class).stream().filter(b -> (b.getStyle() & SWT.RADIO) != 0).toList();
    }

    private static void click(Button radio) {
        // setSelection fires no event, so the Selection listeners are called by hand to run the
        // dialog's own handling.
        radio.setSelection(true);
        radio.notifyListeners(SWT.Selection, null);
    }
}
