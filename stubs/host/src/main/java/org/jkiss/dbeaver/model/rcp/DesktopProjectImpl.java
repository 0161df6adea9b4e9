// Stand-in for the host platform's local project: an Eclipse project with its metadata folder.
package org.jkiss.dbeaver.model.rcp;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.app.DBPDataSourceRegistry;
import org.jkiss.dbeaver.model.app.DBPWorkspace;
import org.jkiss.dbeaver.model.impl.app.BaseProjectImpl;
import org.jkiss.dbeaver.registry.DataSourceRegistry;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

public class DesktopProjectImpl extends BaseProjectImpl implements RCPProject {

    private static final Log log = Log.getLog(DesktopProjectImpl.class);

    public static final String METADATA_STORAGE_FILE = "project-metadata.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Type METADATA_TYPE = new TypeToken<Map<String, Map<String, Map<String, Object>>>>() {}.getType();

    private final IProject project;

    public DesktopProjectImpl(@NotNull DBPWorkspace workspace, @NotNull IProject project) {
        super(workspace);
        this.project = project;
    }

    @NotNull
    @Override
    public String getId() {
        return project.getName();
    }

    @NotNull
    @Override
    public String getName() {
        return project.getName();
    }

    @NotNull
    @Override
    public Path getAbsolutePath() {
        return project.getLocation() != null
            ? project.getLocation().toPath()
            : workspace.getAbsolutePath().resolve(project.getName());
    }

    @Override
    public boolean isOpen() {
        return project.isOpen();
    }

    @Override
    public void ensureOpen() {
        if (!project.isOpen()) {
            try {
                project.open(null);
            } catch (CoreException e) {
                log.error("Error opening project " + project.getName(), e);
            }
        }
    }

    @NotNull
    @Override
    public IProject getEclipseProject() {
        return project;
    }

    @NotNull
    @Override
    public IContainer getRootResource() {
        return project;
    }

    @NotNull
    @Override
    protected DBPDataSourceRegistry createDataSourceRegistry() {
        return new DataSourceRegistry<>(this);
    }

    @NotNull
    @Override
    protected Map<String, Map<String, Object>> loadResourceProperties() {
        Path file = getMetadataFolder(false).resolve(METADATA_STORAGE_FILE);
        if (!Files.exists(file)) {
            return new LinkedHashMap<>();
        }
        try (Reader reader = Files.newBufferedReader(file)) {
            Map<String, Map<String, Map<String, Object>>> metadata = GSON.fromJson(reader, METADATA_TYPE);
            Map<String, Map<String, Object>> resources = metadata == null ? null : metadata.get("resources");
            return resources == null ? new LinkedHashMap<>() : resources;
        } catch (Exception e) {
            log.error("Error reading project metadata of " + getName(), e);
            return new LinkedHashMap<>();
        }
    }

    @Override
    protected synchronized void saveResourceProperties(@NotNull String resourcePath, @NotNull String propName, @Nullable Object propValue) {
        Path file = getMetadataFolder(true).resolve(METADATA_STORAGE_FILE);
        try (Writer writer = Files.newBufferedWriter(file)) {
            GSON.toJson(Map.of("resources", getAllResourceProperties()), writer);
        } catch (IOException e) {
            log.error("Error saving project metadata of " + getName(), e);
        }
    }
}
