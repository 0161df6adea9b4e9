/*
 * A Team server project backed by an Eclipse project that is named by the server project id.
 * ensureOpen fills the local resource cache, creates the Eclipse project at the project's path if
 * needed, then opens and refreshes it. The workspace's resource listener passes each project delta
 * to handleResourceDelta, which sends folders, file contents, moves and removals to the resource
 * controller and updates the cache after each successful call. Any later delta that matches the
 * cache is not sent again. ObjectSettingsCache keeps per-object settings from server events and
 * reloads a data source's user filters whenever its settings change.
 */
package com.renritor.team.workspace;

import com.renritor.remote.workspace.RemoteProjectImpl;
import com.renritor.team.workspace.tasks.TeamTaskManagerImpl;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.app.DBPDataSourceRegistry;
import org.jkiss.dbeaver.model.auth.SMObjectType;
import org.jkiss.dbeaver.model.rm.RMProject;
import org.jkiss.dbeaver.registry.DataSourceDescriptor;
import org.jkiss.dbeaver.registry.DataSourceRegistry;
import org.jkiss.dbeaver.registry.UserDBSObjectFilterUtils;
import org.jkiss.dbeaver.registry.task.TaskManagerImpl;

/**
 * Project of the Team server. Its Eclipse project lives in the workspace's hidden remote folder
 * and holds a local copy of the server's resources; local changes under it are written back to
 * the server's resource manager. Data sources and resource properties are kept on the server.
 */
public class TeamProjectImpl extends RemoteProjectImpl {

    private static final Log log = Log.getLog(TeamProjectImpl.class);

    /**
     * Resolved once in the constructor and never replaced; the project may not exist on disk until
     * ensureOpen creates it.
     */
    private final IProject eclipseProject;
    /**
     * One settings cache per project instance, filled only through its update and delete methods.
     */
    private final ObjectSettingsCache projectSettings = new ObjectSettingsCache();

    public TeamProjectImpl(@NotNull TeamWorkspaceImpl workspace, @NotNull RMProject rmProject) {
        super(workspace, rmProject);
        // The Eclipse project is named by the server project id, so projects of the same name
        // (a shared one and a private one) do not collide.
        this.eclipseProject = workspace.getEclipseWorkspace().getRoot().getProject(rmProject.getId());
    }

    @NotNull
    @Override
    public IProject getEclipseProject() {
        return eclipseProject;
    }

    @NotNull
    @Override
    public IContainer getRootResource() {
        return eclipseProject;
    }

    @Override
    public boolean isOpen() {
        return eclipseProject.isOpen();
    }

    /**
     * Fetches the server's resources into the local folder before the Eclipse project is opened,
     * so the refresh finds them already cached and does not send them back.
     */
    @Override
    public synchronized void ensureOpen() {
        // Returning early lets callers invoke this repeatedly. The method is synchronized so that
        // two threads cannot both create and open the project.
        if (eclipseProject.isOpen()) {
            return;
        }
        try {
            loadResourceCache();
            // The project description is created only on first use, with its location set to the
            // project's absolute path and its comment set to the server description.
            if (!eclipseProject.exists()) {
                IProjectDescription description = eclipseProject.getWorkspace().newProjectDescription(eclipseProject.getName());
                description.setLocation(IPath.fromPath(getAbsolutePath()));
                description.setComment(getRMProject().getDescription());
                eclipseProject.create(description, null);
            }
            eclipseProject.open(null);
            // A deep refresh makes Eclipse see the files the cache load wrote to disk. The ADDED
            // deltas this produces reach handleResourceDelta, where they match the cache and are
            // skipped.
            eclipseProject.refreshLocal(IResource.DEPTH_INFINITE, null);
        } catch (DBException | CoreException e) {
            log.error("Error opening project '" + getName() + "'", e);
        }
    }

    @NotNull
    @Override
    protected DBPDataSourceRegistry createDataSourceRegistry() {
        return new DataSourceRegistry<>(this, getResourceController());
    }

    @NotNull
    @Override
    protected TaskManagerImpl createTaskManager() {
        // Task statistics are stored in a task-stats folder inside the project's metadata folder.
        return new TeamTaskManagerImpl(this, getMetadataFolder(false).resolve("task-stats"));
    }

    @NotNull
    public ObjectSettingsCache getProjectSettings() {
        return projectSettings;
    }

    public void setResourceProperties(@NotNull String resourcePath, @NotNull Map<String, Object> properties) {
        // Each entry is written separately, in the map's iteration order; an empty map writes
        // nothing.
        for (Map.Entry<String, Object> property : properties.entrySet()) {
            setResourceProperty(resourcePath, property.getKey(), property.getValue());
        }
    }

    /**
     * Writes local changes of the project's resources to the server. Hidden resources are never
     * sent. Moves are applied first so that the added side of a move is already cached; anything
     * whose state equals the cached server state came from the server and is skipped.
     */
    void handleResourceDelta(@NotNull IResourceDelta projectDelta) {
        // All deltas are collected first because they are processed in two passes, and moves must
        // be handled before any removal or addition.
        List<IResourceDelta> changes = new ArrayList<>();
        try {
            projectDelta.accept(delta -> {
                // The project's own delta is never sent, but the visit continues into its
                // children.
                if (delta.getResource().getType() == IResource.PROJECT) {
                    return true;
                }
                // Returning false skips the whole subtree, so a file such as .settings/a.prefs is
                // never visited and never sent.
                if (delta.getResource().getName().startsWith(".")) {
                    return false;
                }
                changes.add(delta);
                return true;
            });
        } catch (CoreException e) {
            log.error("Error reading changes of project '" + getName() + "'", e);
            return;
        }
        for (IResourceDelta delta : changes) {
            // This pass handles only the removed side of a move; the added side arrives as a
            // separate ADDED delta in the second pass.
            if (delta.getKind() == IResourceDelta.REMOVED && (delta.getFlags() & IResourceDelta.MOVED_TO) != 0) {
                moveResource(delta);
            }
        }
        for (IResourceDelta delta : changes) {
            // The path is relative to the project, for example scripts/a.sql, which is the form
            // the resource controller and the cache use.
            String path = delta.getProjectRelativePath().toString();
            try {
                switch (delta.getKind()) {
                    case IResourceDelta.REMOVED -> {
                        // The server is told about a removal only if the path is still cached, so
                        // a path that moveResource has already moved on the server is not deleted
                        // as well.
                        if (isCached(path)) {
                            getResourceController().deleteResource(getId(), path, true);
                            uncacheResource(path);
                        }
                    }
                    case IResourceDelta.ADDED -> saveResource(delta.getResource(), path);
                    case IResourceDelta.CHANGED -> {
                        // Only content changes are sent; changes to markers or other flags alone
                        // produce no server call.
                        if ((delta.getFlags() & IResourceDelta.CONTENT) != 0) {
                            saveResource(delta.getResource(), path);
                        }
                    }
                    default -> {
                    }
                }
            } catch (DBException | IOException e) {
                log.error("Error saving resource '" + path + "' of project '" + getName() + "' on the server", e);
            }
        }
    }

    private void moveResource(@NotNull IResourceDelta delta) {
        String oldPath = delta.getProjectRelativePath().toString();
        IPath movedTo = delta.getMovedToPath();
        // There are three cases where nothing is moved on the server: the old path is not cached,
        // there is no target, or the target is in another project. In the last case, for example a
        // move to /otherId/x, the old path stays cached, the second pass deletes it here, and the
        // other project uploads it as an addition.
        if (!isCached(oldPath) || movedTo == null || !eclipseProject.getFullPath().isPrefixOf(movedTo)) {
            return;
        }
        // For example, /p1/scripts/b.sql made relative to /p1 gives scripts/b.sql.
        String newPath = movedTo.makeRelativeTo(eclipseProject.getFullPath()).toString();
        try {
            getResourceController().moveResource(getId(), oldPath, newPath);
            // The cache is updated only after the server accepts the move. If the move fails, the
            // old path stays cached, so the second pass deletes it and the ADDED delta uploads the
            // new path.
            moveCachedResource(oldPath, newPath);
        } catch (DBException e) {
            log.error("Error moving resource '" + oldPath + "' of project '" + getName() + "' on the server", e);
        }
    }

    private void saveResource(@NotNull IResource resource, @NotNull String path) throws DBException, IOException {
        if (resource.getType() == IResource.FOLDER) {
            // A folder is created on the server only if it is not already cached, and it is cached
            // once the creation succeeds.
            if (!isCachedFolder(path)) {
                getResourceController().createResource(getId(), path, true);
                cacheFolder(path);
            }
        } else if (resource.getType() == IResource.FILE && resource.getLocation() != null) {
            // The whole file is read into memory and decoded as UTF-8; byte sequences that are not
            // valid UTF-8 are replaced during decoding.
            String contents = new String(Files.readAllBytes(resource.getLocation().toPath()), StandardCharsets.UTF_8);
            // Contents equal to the cached copy are not uploaded, which keeps files that came from
            // the server from being sent back.
            if (!isCachedFile(path, contents)) {
                // The server call comes before caching, so a failed upload leaves the cache
                // unchanged and the next change to the file tries again.
                getResourceController().setResourceContents(getId(), path, contents, true);
                cacheFile(path, contents);
            }
        }
    }

    /**
     * Settings that the server keeps for the current user on the project's objects, as the
     * object settings events report them. A connection whose settings change reloads its user
     * filters.
     */
    public class ObjectSettingsCache {

        /**
         * Keys join the type name and the id, for example datasource/pg1 for the datasource type
         * and id pg1. Both levels are concurrent maps, so updates and reads can happen on
         * different threads.
         */
        private final Map<String, Map<String, String>> settings = new ConcurrentHashMap<>();

        @NotNull
        public Map<String, String> getObjectSettings(@NotNull SMObjectType objectType, @NotNull String objectId) {
            Map<String, String> values = settings.get(objectType.name() + "/" + objectId);
            // An unknown object yields an empty map. Otherwise the caller gets an unmodifiable
            // snapshot that later updates do not affect.
            return values == null ? Map.of() : Map.copyOf(values);
        }

        public void updateObjectSettingsCache(@NotNull SMObjectType objectType, @NotNull String objectId, @NotNull Map<String, String> values) {
            // New values are merged into the existing ones: keys missing from values are kept, not
            // cleared.
            settings.computeIfAbsent(objectType.name() + "/" + objectId, key -> new ConcurrentHashMap<>()).putAll(values);
            applyObjectSettings(objectType, objectId);
        }

        public void deleteObjectSettingsCache(@NotNull SMObjectType objectType, @NotNull String objectId, @NotNull Collection<String> settingIds) {
            // A missing entry means there is nothing to remove, but the filters are still reloaded
            // below. An inner map left empty is kept.
            Map<String, String> values = settings.get(objectType.name() + "/" + objectId);
            if (values != null) {
                settingIds.forEach(values::remove);
            }
            applyObjectSettings(objectType, objectId);
        }

        private void applyObjectSettings(@NotNull SMObjectType objectType, @NotNull String objectId) {
            // Only data source settings trigger a reload, and only when the id resolves to a
            // DataSourceDescriptor in this project's registry; any other case does nothing.
            if (objectType == SMObjectType.datasource && getDataSourceRegistry().getDataSource(objectId) instanceof DataSourceDescriptor descriptor) {
                UserDBSObjectFilterUtils.loadUserObjectFilters(descriptor);
            }
        }
    }
}
