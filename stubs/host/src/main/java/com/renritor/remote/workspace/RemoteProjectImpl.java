// Stand-in for the maker's remote project: a project of the Team server's resource manager with a local copy of its resources.
package com.renritor.remote.workspace;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.impl.app.BaseProjectImpl;
import org.jkiss.dbeaver.model.rcp.RCPProject;
import org.jkiss.dbeaver.model.rm.RMController;
import org.jkiss.dbeaver.model.rm.RMProject;
import org.jkiss.dbeaver.model.rm.RMProjectType;
import org.jkiss.dbeaver.model.rm.RMResource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

public abstract class RemoteProjectImpl extends BaseProjectImpl implements RCPProject {

    public static final String REMOTE_FOLDER = ".remote";

    private static final String FOLDER_MARK = "\0folder";

    private volatile RMProject rmProject;
    private final Map<String, String> resourceCache = new ConcurrentHashMap<>();

    protected RemoteProjectImpl(@NotNull DesktopWorkspaceRemote workspace, @NotNull RMProject rmProject) {
        super(workspace);
        this.rmProject = rmProject;
    }

    @NotNull
    public RMProject getRMProject() {
        return rmProject;
    }

    public void setRMProject(@NotNull RMProject rmProject) {
        this.rmProject = rmProject;
    }

    @NotNull
    @Override
    public String getId() {
        return rmProject.getId();
    }

    @NotNull
    @Override
    public String getName() {
        return rmProject.getName();
    }

    @Override
    public boolean isPrivateProject() {
        return rmProject.getType() != RMProjectType.SHARED;
    }

    @Override
    public boolean isUseSecretStorage() {
        return true;
    }

    @NotNull
    @Override
    public Path getAbsolutePath() {
        return workspace.getAbsolutePath().resolve(REMOTE_FOLDER).resolve(getId());
    }

    @NotNull
    protected RMController getResourceController() {
        return ((DesktopWorkspaceRemote) workspace).getResourceController();
    }

    protected void loadResourceCache() throws DBException {
        resourceCache.clear();
        for (RMResource resource : getResourceController().listResources(getId(), null)) {
            fetchResource(resource);
        }
    }

    public void addNewResourceToCache(@NotNull IPath resourcePath) throws DBException {
        for (RMResource resource : getResourceController().listResources(getId(), normalizeResourcePath(resourcePath.toString()))) {
            fetchResource(resource);
        }
    }

    public void updateResourceCache(@NotNull IPath resourcePath, @NotNull IResource resource) throws DBException {
        String path = normalizeResourcePath(resourcePath.toString());
        writeLocalFile(path, getResourceController().getResourceContents(getId(), path));
    }

    public void removeResourceFromCache(@NotNull IPath resourcePath) throws DBException {
        String path = normalizeResourcePath(resourcePath.toString());
        uncacheResource(path);
        Path localPath = getAbsolutePath().resolve(path);
        if (!Files.exists(localPath)) {
            return;
        }
        try (Stream<Path> files = Files.walk(localPath)) {
            for (Path file : files.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(file);
            }
        } catch (IOException e) {
            throw new DBException("Error deleting local copy of '" + path + "'", e);
        }
    }

    private void fetchResource(@NotNull RMResource resource) throws DBException {
        String path = normalizeResourcePath(resource.getPath());
        if (resource.isFolder()) {
            try {
                Files.createDirectories(getAbsolutePath().resolve(path));
            } catch (IOException e) {
                throw new DBException("Error creating local folder '" + path + "'", e);
            }
            resourceCache.put(path, FOLDER_MARK);
        } else {
            writeLocalFile(path, getResourceController().getResourceContents(getId(), path));
        }
        if (resource.getProperties() != null) {
            synchronized (this) {
                resource.getProperties().forEach((name, value) -> cacheResourceProperty(path, name, value));
            }
        }
    }

    private void writeLocalFile(@NotNull String path, @NotNull String contents) throws DBException {
        Path localPath = getAbsolutePath().resolve(path);
        try {
            Files.createDirectories(localPath.getParent());
            resourceCache.put(path, contents);
            Files.writeString(localPath, contents);
        } catch (IOException e) {
            throw new DBException("Error writing local copy of '" + path + "'", e);
        }
    }

    protected boolean isCachedFolder(@NotNull String path) {
        return FOLDER_MARK.equals(resourceCache.get(path));
    }

    protected boolean isCachedFile(@NotNull String path, @NotNull String contents) {
        return contents.equals(resourceCache.get(path));
    }

    protected boolean isCached(@NotNull String path) {
        return resourceCache.containsKey(path);
    }

    protected void cacheFolder(@NotNull String path) {
        resourceCache.put(path, FOLDER_MARK);
    }

    protected void cacheFile(@NotNull String path, @NotNull String contents) {
        resourceCache.put(path, contents);
    }

    protected void uncacheResource(@NotNull String path) {
        resourceCache.keySet().removeIf(p -> p.equals(path) || p.startsWith(path + "/"));
    }

    protected void moveCachedResource(@NotNull String oldPath, @NotNull String newPath) {
        Map<String, String> moved = new LinkedHashMap<>();
        resourceCache.forEach((p, value) -> {
            if (p.equals(oldPath) || p.startsWith(oldPath + "/")) {
                moved.put(newPath + p.substring(oldPath.length()), value);
            }
        });
        uncacheResource(oldPath);
        resourceCache.putAll(moved);
    }

    @NotNull
    @Override
    protected Map<String, Map<String, Object>> loadResourceProperties() {
        return new LinkedHashMap<>();
    }

    @Override
    protected void saveResourceProperties(@NotNull String resourcePath, @NotNull String propName, @Nullable Object propValue) {
        try {
            getResourceController().setResourceProperty(getId(), resourcePath, propName, propValue);
        } catch (DBException e) {
            throw new IllegalStateException("Error saving property '" + propName + "' of '" + resourcePath + "' on the server", e);
        }
    }
}
