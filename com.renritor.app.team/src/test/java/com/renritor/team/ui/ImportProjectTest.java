/*
 * Runs the private copy step of ImportProjectToTEHandler through reflection, once from a folder
 * and once from a zip of it, into an Eclipse workspace built from dynamic proxies that records
 * every create call as path to content; both runs must give the same map. A second test drives the
 * status checks of WizardProjectsImportToTEPage, filling its private fields by reflection, with
 * the workbench platform replaced by a proxy that lists one project named Shared.
 */
package com.renritor.team.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renritor.team.ui.WizardProjectsImportToTEPage.ProjectImportParameters;
import com.renritor.team.ui.WizardProjectsImportToTEPage.ProjectRecord;
import com.renritor.team.ui.internal.TeamMessages;
import com.renritor.team.workspace.TeamProjectImpl;
import com.renritor.team.workspace.TeamWorkspaceImpl;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.internal.wizards.datatransfer.ZipLeveledStructureProvider;
import org.jkiss.dbeaver.model.app.DBPPlatformDesktop;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.rm.RMProject;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 11. The whole import needs the Eclipse workspace (OSGi); the handler's copy of a project folder or archive into
 * the remote project's root is run here, into a root that records what is created.
 */
class ImportProjectTest {

    @TempDir
    Path dir;

    @Test
    void copiesScriptsButNotProjectMetadataHiddenOrInvalidNames() throws Exception {
        // Each name becomes a file under p and an entry p/name in p.zip, with the name itself as
        // content.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(dir.resolve("p.zip")))) {
            for (String name : List.of(".project", ".dbeaver/data-sources.json", ".settings/x.prefs", ".hidden",
                "scripts/a.sql", "scripts/b.sql", "scripts/.h.sql", "scripts/bad?.sql")) {
                Path file = dir.resolve("p/" + name);
                Files.createDirectories(file.getParent());
                Files.writeString(file, name);
                zip.putNextEntry(new ZipEntry("p/" + name));
                zip.write(name.getBytes());
            }
        }
        // scripts/ is created once with empty content; .project, .dbeaver, .settings, the entries
        // starting with a dot and bad?.sql are left out.
        Map<String, String> expected = Map.of("scripts/", "", "scripts/a.sql", "scripts/a.sql", "scripts/b.sql", "scripts/b.sql");
        Path projectFile = dir.resolve("p/.project");
        // Folder run: the record points at .project on disk and no zip provider is passed.
        assertEquals(expected, importInto(dir.resolve("p").toFile(), new ProjectRecord(null, projectFile.toFile()), null));
        try (ZipFile zipFile = new ZipFile(dir.resolve("p.zip").toFile())) {
            ZipLeveledStructureProvider zip = new ZipLeveledStructureProvider(zipFile);
            // The zip root has one child, folder p; the record is built from its .project entry at
            // level 1.
            Object folder = zip.getChildren(zip.getRoot()).getFirst();
            assertEquals(expected, importInto(null, new ProjectRecord(null, zipFile.getEntry("p/.project"), folder, 1), zip));
        }
    }

    private static Map<String, String> importInto(File source, ProjectRecord record, ZipLeveledStructureProvider zip) throws Exception {
        Map<String, String> created = new HashMap<>();
        // The workspace wraps a recording proxy for IWorkspace starting at the empty path, and the
        // map receives every create.
        TeamWorkspaceImpl workspace = new TeamWorkspaceImpl(null, (IWorkspace) resource(IWorkspace.class, "", created), null);
        Method method = ImportProjectToTEHandler.class.getDeclaredMethod("importResourceContentsToRemoteProject",
            File.class, TeamProjectImpl.class, ProjectImportParameters.class, SubMonitor.class);
        method.setAccessible(true);
        // Static method, so the target is null; the project is a TeamProjectImpl over an empty
        // RMProject and the name p, with one unit of work for the monitor.
        method.invoke(null, source, new TeamProjectImpl(workspace, new RMProject()),
            new ProjectImportParameters(record, zip, "p", "", false), SubMonitor.convert(null, 1));
        return created;
    }

    private static Object resource(Class<?> type, String path, Map<String, String> created) {
        // getRoot and getProject restart at the empty path, getFolder appends the name and a
        // slash, getFile appends the name; create stores the stream's text or an empty string, and
        // exists is false, so every resource looks new. Example: getFolder("scripts") then
        // getFile("a.sql") records scripts/a.sql.
        return proxy(type, (p, m, a) -> switch (m.getName()) {
            case "getRoot", "getProject" -> resource(m.getReturnType(), "", created);
            case "getFolder" -> resource(m.getReturnType(), path + a[0] + "/", created);
            case "getFile" -> resource(m.getReturnType(), path + a[0], created);
            case "create" -> created.put(path, a[0] instanceof InputStream in ? new String(in.readAllBytes()) : "");
            case "exists" -> false;
            default -> null;
        });
    }

    @Test
    void pageRefusesNoProjectEmptyOrExistingName() throws Exception {
        Shell shell = new Shell(Display.getDefault());
        // Every call on this project returns Shared.
        DBPProject shared = proxy(DBPProject.class, (p, m, a) -> "Shared");
        // Every platform call returns a proxy whose every call returns a list holding the shared
        // project, so any project list the page asks for contains it.
        DBWorkbench.setPlatform(proxy(DBPPlatformDesktop.class,
            (p, m, a) -> proxy(m.getReturnType(), (p2, m2, a2) -> List.of(shared))));
        try {
            WizardProjectsImportToTEPage page = new WizardProjectsImportToTEPage("import");
            page.createControl(shell);
            // No project picked yet, so the page refuses.
            assertFalse(page.updateStatus());
            assertEquals(TeamMessages.import_project_wizard_no_project_selected_error_message, page.getStatusMessage());

            ((List<ProjectRecord>) field(page, "projects")).add(new ProjectRecord(null, dir.toFile()));
            ((Combo) field(page, "projectCombo")).add("p");
            ((Combo) field(page, "projectCombo")).select(0);
            // A blank name counts as unset.
            Text name = field(page, "nameText");
            name.setText(" ");
            assertFalse(page.updateStatus());
            assertEquals(TeamMessages.import_project_wizard_name_not_set_error_message, page.getStatusMessage());
            // shared clashes with Shared, so the existing name check ignores case.
            name.setText("shared");
            assertFalse(page.updateStatus());
            assertEquals(TeamMessages.import_project_wizard_project_exists_error_message, page.getStatusMessage());
            // Surrounding spaces are trimmed: " New " is accepted as New.
            name.setText(" New ");
            assertTrue(page.updateStatus());
            assertEquals("New", page.getImportParameters().newProjectName());
        } finally {
            // Clears the platform so the proxy does not outlive this test.
            DBWorkbench.setPlatform(null);
            shell.dispose();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object object, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so the field must be declared
        // there.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(object);
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        // The proxy uses the interface's own class loader and implements only that type.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
    }
}
