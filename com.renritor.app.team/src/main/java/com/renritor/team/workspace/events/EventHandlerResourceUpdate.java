/*
 * Mirrors remote resource changes into an open remote project: its resource cache, workspace
 * resources, navigator nodes and open SQL editors. A created resource is added to the cache, and
 * its parent folder is refreshed one level deep. An updated file has its cache entry, resource
 * state, navigator node and editors refreshed. A deleted resource is removed from the cache, and
 * any editors that have it open are closed without saving after the user is warned. In each case
 * the cache changes before the workspace refresh, and a failed cache step stops the create and
 * update handling but not the delete handling.
 */
package com.renritor.team.workspace.events;

import com.renritor.remote.workspace.RemoteProjectImpl;
import com.renritor.team.ui.internal.TeamMessages;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.DBPMessageType;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.navigator.DBNModel;
import org.jkiss.dbeaver.model.navigator.DBNProject;
import org.jkiss.dbeaver.model.navigator.DBNResource;
import org.jkiss.dbeaver.model.navigator.NavigatorResources;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.model.websocket.WSEventHandler;
import org.jkiss.dbeaver.model.websocket.event.resource.WSResourceUpdatedEvent;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.runtime.DBeaverNotifications;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.editors.EditorUtils;
import org.jkiss.dbeaver.ui.editors.sql.SQLEditorUtils;

public class EventHandlerResourceUpdate implements WSEventHandler<WSResourceUpdatedEvent> {

    private static final Log log = Log.getLog(EventHandlerResourceUpdate.class);

    @Override
    public void handleEvent(WSResourceUpdatedEvent event) {
        log.debug(event.getTopicId() + " event handled");

        DBPProject project = DBWorkbench.getPlatform().getWorkspace().getProjectById(event.getProjectId());
        // Later lines rely on the root resource not being null.
        if (!(project instanceof RemoteProjectImpl rcpProject) || !project.isOpen() || rcpProject.getRootResource() == null) {
            return;
        }
        switch (event.getId()) {
            case "cb_rm_resource_created" -> {
                IPath resPath = new Path(event.getResourcePath());
                IPath resFolderPath = resPath;
                // The parent is the resource path minus its last segment. For example,
                // 'scripts/a.sql' gives 'scripts', and a single-segment 'a.sql' gives an empty
                // path, which selects the project root.
                if (resFolderPath.segmentCount() > 0) {
                    resFolderPath = resFolderPath.removeLastSegments(1);
                }
                IContainer parentFolder = resFolderPath.isEmpty() ? rcpProject.getRootResource() : rcpProject.getRootResource().getFolder(resFolderPath);
                if (parentFolder == null) {
                    return;
                }
                // If adding to the cache fails, the folder is not refreshed at all.
                try {
                    rcpProject.addNewResourceToCache(resPath);
                } catch (DBException e) {
                    log.error("Error adding new resource '" + resPath + "' to cache", e);
                    return;
                }
                try {
                    // DEPTH_ONE refreshes the parent and its direct children, which is enough to
                    // pick up the new entry.
                    parentFolder.refreshLocal(IResource.DEPTH_ONE, new NullProgressMonitor());
                    IContainer root = rcpProject.getRootResource();
                    if (root != null) {
                        // The created path is taken as a folder handle. refreshResourceNode skips
                        // it when the navigator has no node for that handle.
                        IFolder folder = root.getFolder(resPath);
                        if (folder != null) {
                            refreshResourceNode(rcpProject, folder);
                        }
                    }
                } catch (CoreException | DBException e) {
                    log.error("Folder '" + parentFolder.getFullPath() + "' in project '" + rcpProject.getName() + "' refresh failed", e);
                }
            }
            case "cb_rm_resource_updated" -> {
                IResource member = rcpProject.getRootResource().findMember(new Path(event.getResourcePath()));

                // Folders, and paths not found locally (where findMember gives null), are ignored
                // for updates.
                if (member instanceof IFile) {
                    // The cache is keyed by the path relative to the root resource. For example,
                    // '/r/scripts/a.sql' under a root whose full path is '/r' gives
                    // 'scripts/a.sql'.
                    IPath relPath = member.getFullPath().makeRelativeTo(rcpProject.getRootResource().getFullPath());
                    try {
                        rcpProject.updateResourceCache(relPath, member);
                    } catch (DBException e) {
                        log.error("Error updating resource '" + relPath + "' cache", e);
                        return;
                    }
                    try {
                        member.refreshLocal(IResource.DEPTH_ZERO, new NullProgressMonitor());
                        refreshResourceNode(rcpProject, member);
                        SQLEditorUtils.EditorsCollection editors = SQLEditorUtils.findResourceEditors(member);
                        // The notification appears only when the file is open in an editor. Those
                        // editors recheck their input and take the file's data source again.
                        if (editors != null) {
                            editors.validateEditorInputState();
                            DBPDataSourceContainer fileDsContainer = EditorUtils.getFileDataSource((IFile) member);
                            editors.setDataSourceForSqlEditors(fileDsContainer);
                            DBeaverNotifications.showNotification(
                                "te.refresh.resources",
                                TeamMessages.event_resource_updated_title,
                                NLS.bind(TeamMessages.event_resource_updated_message, event.getResourcePath()),
                                DBPMessageType.INFORMATION,
                                null
                            );
                        }
                    } catch (CoreException | DBException e) {
                        log.error("Error updating resource '" + relPath + "'", e);
                    }
                }
            }
            case "cb_rm_resource_deleted" -> {
                IPath resPath = new Path(event.getResourcePath());
                IPath resFolderPath = resPath;
                if (resFolderPath.segmentCount() > 0) {
                    resFolderPath = resFolderPath.removeLastSegments(1);
                }
                // If the parent no longer exists locally, nothing is done, not even the cache
                // removal.
                IResource folder = rcpProject.getRootResource().findMember(resFolderPath);
                if (folder == null) {
                    return;
                }
                IResource member = rcpProject.getRootResource().findMember(new Path(event.getResourcePath()));
                // Editors are collected here, before the cache removal and the folder refresh
                // below.
                SQLEditorUtils.EditorsCollection editors = SQLEditorUtils.findResourceEditors(member);
                if (member instanceof IFile && editors != null && !editors.isEmpty()) {
                    // The warning and the closing run later on the UI thread. The editors close
                    // without saving once the message box returns.
                    UIUtils.asyncExec(() -> {
                        UIUtils.showMessageBox(
                            UIUtils.getActiveWorkbenchShell(),
                            TeamMessages.event_handler_resource_deleted_warning_title,
                            NLS.bind(TeamMessages.event_handler_resource_deleted_warning_message, resPath),
                            SWT.ICON_WARNING
                        );
                        editors.closeNoSave();
                    });
                }
                try {
                    // Any exception is caught, so the folder refresh still runs even if the
                    // removal fails.
                    rcpProject.removeResourceFromCache(resPath);
                } catch (Exception e) {
                    log.error("Error removing resource '" + resPath + "'", e);
                }
                try {
                    folder.refreshLocal(IResource.DEPTH_ONE, new NullProgressMonitor());
                } catch (CoreException e) {
                    log.error("Folder '" + folder.getFullPath() + "' in project '" + rcpProject.getName() + "' refresh failed", e);
                }
            }
        }
    }

    /**
     * Refreshes the navigator node for a workspace resource, both its children and its resource
     * state. It returns quietly when the project has no navigator model or no node matches the
     * resource, and it passes this handler as the refresh source.
     */
    private void refreshResourceNode(DBPProject project, IResource member) throws DBException {
        DBNModel navigatorModel = project.getNavigatorModel();
        if (navigatorModel == null) {
            return;
        }
        DBNProject projectNode = NavigatorResources.getProjectNode(navigatorModel.getRoot(), member.getProject());
        DBNResource fileNode = NavigatorResources.findResource(projectNode, member);
        if (fileNode != null) {
            fileNode.refreshNode(new VoidProgressMonitor(), this);
            fileNode.refreshResourceState(member);
        }
    }
}
