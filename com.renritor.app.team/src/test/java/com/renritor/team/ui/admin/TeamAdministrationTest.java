/*
 * Clicks through the users, teams and projects tabs and the project permissions page as admin,
 * checking the list tables, TeamManager and the TestServer data. signIn clears TeamManager's
 * instance and starts a server per test, and close disposes the shared shell and stops that
 * server. Each click, and show, ends with settle, which waits for running jobs and drains the
 * Display; dialogs are answered by tasks queued before the click that opens them. all walks
 * composites and toolbar items, so click finds buttons and tool items by text.
 */
package com.renritor.team.ui.admin;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.renritor.team.TestServer;
import com.renritor.team.model.TeamManager;
import com.renritor.team.ui.admin.pref.PrefPageProjectPermissions;
import com.renritor.team.workspace.TeamWorkspaceImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.*;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.auth.SMAuthStatus;
import org.jkiss.dbeaver.model.rcp.RCPProject;
import org.jkiss.dbeaver.model.secret.DBSSecretController;
import org.jkiss.dbeaver.model.security.user.SMTeam;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 5 to 8, clicked through on SWT. */
class TeamAdministrationTest {

    @TempDir
    Path dir;
    /**
     * One shell per test holds the folder or page under test, and every lookup starts from it.
     */
    private final Shell shell = new Shell(Display.getDefault());
    private TestServer server;
    private TeamWorkspaceImpl workspace;

    @BeforeEach
    void signIn() throws Exception {
        // The static INSTANCE is set to null before the server starts, so state kept there by an
        // earlier test does not carry over.
        Field instance = TeamManager.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
        server = TestServer.start();
        workspace = server.workspace(dir, "admin", "admin");
    }

    @AfterEach
    void close() {
        shell.dispose();
        server.close();
    }

    @Test
    void usersTab() throws Exception {
        Table list = show(new UsersFolder(null));
        // The create dialog's first field gets Ann; the user then signs in as ann with the new
        // password.
        answer(d -> all(d, Text.class).getFirst().setText("Ann"));
        click("Create", 0);
        // Fields two and three of the password dialog both get pw.
        answer(d -> all(d, Text.class).subList(1, 3).forEach(t -> t.setText("pw")));
        click("Change password", 0);
        assertEquals(SMAuthStatus.SUCCESS, server.authenticate("ann", "pw").getAuthStatus());
        // A secret stored for ann lets the delete below prove it is removed.
        DBSSecretController.getGlobalSecretController().setSubjectSecretValue("ann", "s", "v");
        // Unchecking Active hides inactive users, so ann, still inactive, leaves the list.
        click("Active", 0);
        assertFalse(names(list).contains("ann"));
        select(list, "viewer");
        answer(d -> { });
        click("Disable", 0);
        assertEquals(List.of("admin", "analyst", "developer", "norole"), names(list));
        // The filter a keeps only names containing it, so developer and norole drop out.
        all(shell, Text.class).getFirst().setText("a");
        assertEquals(List.of("admin", "analyst"), names(list));
        // Show Inactive brings ann back; after deleting her the filtered list is admin and analyst
        // again.
        click("Show Inactive", 0);
        select(list, "ann");
        answer(d -> { });
        click("Delete", 0);
        assertEquals(List.of("admin", "analyst"), names(list));
        assertFalse(server.server.state().data.getAsJsonObject("secrets").has("ann"));
    }

    @Test
    void teamsTab() throws Exception {
        Table list = show(new TeamsFolder(null));
        answer(d -> all(d, Text.class).getFirst().setText("qa"));
        click("Create", 0);
        answer(d -> { });
        // Add at index 0 takes users and at index 1 projects, as the rows picked, developer and
        // shared, show; each is pressed twice, first answered without a choice.
        click("Add", 0);
        answer(d -> select(all(d, Table.class).getFirst(), "developer"));
        click("Add", 0);
        answer(d -> { });
        click("Add", 1);
        answer(d -> select(all(d, Table.class).getFirst(), "shared"));
        click("Add", 1);
        // Adding qa to shared leaves the developers' grant unchanged.
        assertEquals(DEVELOPERS_PERMISSIONS, permissions("developers"));
        // The last Text is the location, written only when Apply changes is clicked.
        all(shell, Text.class).getLast().setText("Berlin");
        click("Apply changes", 0);
        TeamManager manager = TeamManager.getInstance();
        // The new team qa is the last in getAllTeams.
        SMTeam qa = manager.getAllTeams().getLast();
        assertEquals("Berlin", qa.getMetaParameters().get("location"));
        assertEquals(List.of("developer"), manager.getTeamUsers(qa));
        assertEquals(List.of("shared"), names(all(shell, Table.class).getLast()));
        // The members table is the second Table in the shell.
        select(all(shell, Table.class).get(1), "developer");
        answer(d -> { });
        click("Remove", 0);
        assertEquals(List.of(), manager.getTeamUsers(qa));
        answer(d -> { });
        click("Delete", 0);
        // After deleting qa only the three original teams remain.
        assertEquals(List.of("Administrators", "Analysts", "Developers"), names(list));
    }

    @Test
    void projectsTab() throws Exception {
        Table list = show(new ProjectsFolder(null));
        assertEquals(List.of("General (admin)", "shared"), names(list));
        // The grants are not read while the admin lacks the permission.
        JsonObject admin = server.server.state().data.getAsJsonArray("users").get(0).getAsJsonObject();
        // The admin's permissions and teams are emptied while shared is selected, then put back
        // before the next click waits for the jobs; the empty answer presses the default button of
        // the dialog open at that moment.
        JsonElement permissions = admin.get("permissions");
        JsonElement teams = admin.get("teams");
        admin.add("permissions", new JsonArray());
        admin.add("teams", new JsonArray());
        answer(d -> { });
        select(list, "shared");
        admin.add("permissions", permissions);
        admin.add("teams", teams);
        answer(d -> select(all(d, Table.class).getFirst(), "analyst"));
        click("Add", 0);
        Table access = all(shell, Table.class).getLast();
        // Compared as sets, so row order does not matter.
        assertEquals(Set.of("analyst", "analysts", "developers"), Set.copyOf(names(access)));
        assertEquals(DEVELOPERS_PERMISSIONS, permissions("developers"));
        select(access, "analyst");
        answer(d -> { });
        click("Remove", 0);
        assertEquals(Set.of("analysts", "developers"), Set.copyOf(names(access)));
    }

    @Test
    void projectPermissionsPage() throws Exception {
        workspace.addProjectToCache("s_shared");
        PrefPageProjectPermissions page = new PrefPageProjectPermissions();
        IProject shared = ((RCPProject) workspace.getProjectById("s_shared")).getEclipseProject();
        // The page's element is a proxy IProject that answers every call with whether its first
        // argument is the shared Eclipse project.
        page.setElement((IProject) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IProject.class}, (p, m, a) -> a[0] == shared));
        page.createControl(shell);
        // The three Text fields show id, name and description of shared.
        assertEquals(List.of("s_shared", "shared", "Shared project of the company"), all(shell, Text.class).stream().map(Text::getText).toList());
        assertEquals(List.of("developers", "analysts"), names(all(shell, Table.class).getFirst()));
    }

    @Test
    void nonAdminIsRefused() throws Exception {
        // Signs in again as developer, after which TeamManager's team lookup is refused.
        server.workspace(dir, "developer", "developer");
        assertEquals("Access denied: user 'developer' has no 'admin' permission",
            assertThrows(DBException.class, () -> TeamManager.getInstance().getAllTeams()).getMessage());
    }

    /**
     * JSON text of the developers' grant on s_shared, as permissions returns it.
     */
    private static final String DEVELOPERS_PERMISSIONS = "[\"project-datasource-edit\",\"project-resource-edit\"]";

    private String permissions(String subjectId) {
        // Finds the first grant on s_shared for the subject and returns its permissions array as
        // JSON text; throws if no such grant exists.
        return server.server.state().data.getAsJsonArray("grants").asList().stream().map(JsonElement::getAsJsonObject)
            .filter(g -> g.get("objectId").getAsString().equals("s_shared") && g.get("subjectId").getAsString().equals(subjectId))
            .findFirst().orElseThrow().get("permissions").toString();
    }

    private Table show(ObjectListFolder<?> folder) throws Exception {
        // aboutToBeShown follows createControl, and settle lets the loading finish, so the first
        // Table holds the list.
        folder.createControl(shell);
        folder.aboutToBeShown();
        settle();
        return all(shell, Table.class).getFirst();
    }

    private static void settle() throws Exception {
        // A null family joins every job; then UI events run until readAndDispatch reports none
        // left.
        Job.getJobManager().join(null, null);
        while (Display.getDefault().readAndDispatch()) {
        }
    }

    private void click(String text, int index) throws Exception {
        // index chooses among widgets with the same text in tree order, Items and Buttons alike; a
        // Button's selection is flipped first so check boxes change state.
        Widget widget = all(shell, Widget.class).stream()
            .filter(w -> text.equals(w instanceof Item i ? i.getText() : w instanceof Button b ? b.getText() : null)).toList().get(index);
        if (widget instanceof Button b) {
            b.setSelection(!b.getSelection());
        }
        widget.notifyListeners(SWT.Selection, null);
        settle();
    }

    private static void select(Table table, String name) {
        // Fires Selection by hand because setSelection sends no event; unlike click it does not
        // settle.
        table.setSelection(Arrays.stream(table.getItems()).filter(i -> i.getText().equals(name)).findFirst().orElseThrow());
        table.notifyListeners(SWT.Selection, null);
    }

    private static List<String> names(Table table) {
        return Arrays.stream(table.getItems()).map(TableItem::getText).toList();
    }

    private static void answer(Consumer<Shell> action) {
        Display.getDefault().asyncExec(() -> {
            Shell dialog = Arrays.stream(Display.getDefault().getShells())
                .filter(s -> s.isVisible() && Arrays.stream(s.getShells()).noneMatch(Shell::isVisible)).findFirst().orElseThrow();
            action.accept(dialog);
            dialog.getDefaultButton().notifyListeners(SWT.Selection, null);
        });
    }

    private static <T> List<T> all(Widget widget, Class<T> type) {
        List<T> found = new ArrayList<>(type.isInstance(widget) ? List.of(type.cast(widget)) : List.of());
        // ToolBar items are added to the children, so tool items are found with controls.
        List<Widget> children = new ArrayList<>(widget instanceof Composite c ? List.of(c.getChildren()) : List.of());
        children.addAll(widget instanceof ToolBar bar ? List.of(bar.getItems()) : List.of());
        children.forEach(child -> found.addAll(all(child, type)));
        return found;
    }
}
