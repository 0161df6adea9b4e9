/*
 * Imports an existing project, from a folder or an archive, into a new team project through a
 * wizard dialog. The wizard collects the import parameters and runs the import as a forked,
 * cancelable workspace operation. The import first creates a temporary local project from the
 * source. It then creates the team project and copies the source files into it. Data source
 * configuration (with or without secrets) and resource properties are then copied from the
 * temporary project. The temporary project is deleted afterwards whether the import succeeded or
 * not. A project listener bridges the asynchronous project creation, completing futures that the
 * import steps wait on.
 */
package com.renritor.team.ui;

import com.renritor.remote.workspace.DesktopWorkspaceRemote;
import com.renritor.remote.workspace.RemoteProjectImpl;
import com.renritor.team.ui.WizardProjectsImportToTEPage.ProjectImportParameters;
import com.renritor.team.ui.WizardProjectsImportToTEPage.ProjectRecord;
import com.renritor.team.workspace.TeamProjectImpl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.internal.resources.ModelObject;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.dialogs.IOverwriteQuery;
import org.eclipse.ui.internal.ide.IDEWorkbenchPlugin;
import org.eclipse.ui.internal.wizards.datatransfer.ArchiveFileManipulations;
import org.eclipse.ui.internal.wizards.datatransfer.DataTransferMessages;
import org.eclipse.ui.internal.wizards.datatransfer.ILeveledImportStructureProvider;
import org.eclipse.ui.wizards.datatransfer.ExternalProjectImportWizard;
import org.eclipse.ui.wizards.datatransfer.FileSystemStructureProvider;
import org.eclipse.ui.wizards.datatransfer.IImportStructureProvider;
import org.eclipse.ui.wizards.datatransfer.ImportOperation;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.app.DBPPlatformDesktop;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.app.DBPProjectListener;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.impl.app.LocalSecretController;
import org.jkiss.dbeaver.model.net.DBWHandlerConfiguration;
import org.jkiss.dbeaver.model.rcp.DesktopProjectImpl;
import org.jkiss.dbeaver.model.runtime.DefaultProgressMonitor;
import org.jkiss.dbeaver.model.secret.DBSSecretController;
import org.jkiss.dbeaver.model.secret.DBSSecretObject;
import org.jkiss.dbeaver.registry.DataSourceConfigurationManagerBuffer;
import org.jkiss.dbeaver.registry.DataSourceRegistry;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.internal.UINavigatorMessages;
import org.jkiss.dbeaver.utils.GeneralUtils;
import org.jkiss.utils.SecurityUtils;

/**
 * Command handler whose only job is to open the import wizard; all import work runs from the
 * wizard's finish action through the static helpers below.
 */
public class ImportProjectToTEHandler extends AbstractHandler {
    private static final Log log = Log.getLog(ImportProjectToTEHandler.class);

    /**
     * Wizard with a single page that gathers the source project record, the new project name and
     * description, the structure provider and the secrets choice.
     */
    private static class ImportProjectToTEWizard extends ExternalProjectImportWizard {
        /**
         * Set in addPages, so it stays null if the wizard is finished or cancelled before its
         * pages are added; performCancel and performFinish check for that.
         */
        private WizardProjectsImportToTEPage mainPage;

        public ImportProjectToTEWizard() {
        }

        /**
         * Adds the wizard pages.
         */
        @Override
        public void addPages() {
            mainPage = new WizardProjectsImportToTEPage("wizardExternalProjectsToTEPage"); //$NON-NLS-1$
            addPage(mainPage);
        }

        /**
         * Both arguments are ignored; only the window title and banner image are set, so passing a
         * null selection from execute is harmless.
         */
        public void init(IWorkbench workbench,
                         IStructuredSelection currentSelection) {
            setWindowTitle(DataTransferMessages.DataTransfer_importTitle);
            setDefaultPageImageDescriptor(IDEWorkbenchPlugin.getIDEImageDescriptor("wizban/importproj_wiz.png"));  //$NON-NLS-1$
        }

        /**
         * Lets the page react to the cancel, then always allows the wizard to close.
         */
        public boolean performCancel() {
            if (mainPage != null) {
                mainPage.performCancel();
            }
            return true;
        }

        /**
         * Overrides method from Wizard
         */
        public boolean performFinish() {
            // Widget values are saved before validation so they are kept even when the page status
            // is not OK and the wizard stays open.
            if (mainPage == null) {
                return false;
            }
            mainPage.saveWidgetValues();
            // When validation fails, the wizard stays open and the page's status message, if any,
            // is shown as a warning.
            if (mainPage.updateStatus()) {
                ProjectImportParameters importParameters = mainPage.getImportParameters();
                return createProject(importParameters, getShell());
            } else {
                String message = mainPage.getStatusMessage();
                if (message != null) {
                    ErrorDialog.openError(getShell(), "Cannot import project", null, Status.warning(message)); //$NON-NLS-1$
                }
                return false;
            }
        }

        /**
         * Runs the import inside the wizard container and turns any failure into an error dialog;
         * returns true only when the operation completed without error, which closes the wizard.
         */
        private boolean createProject(ProjectImportParameters importParameters, Shell shell) {

            // A WorkspaceModifyOperation batches the workspace changes made by the import; a
            // non-OK status is thrown as a CoreException wrapped in InvocationTargetException so
            // the catch below can show its own status.
            WorkspaceModifyOperation op = new WorkspaceModifyOperation() {
                protected void execute(IProgressMonitor monitor)
                        throws InvocationTargetException, InterruptedException {
                    IStatus ret = createRemoteProjectAndImportData(importParameters, shell, SubMonitor.convert(monitor, 1));
                    if (!ret.isOK()) {
                        throw new InvocationTargetException(new CoreException(ret));
                    }
                }
            };

            try {
                // Forked and cancelable, so the import runs off the UI thread and the container's
                // cancel button sets the monitor's cancel flag that every import step polls.
                getContainer().run(true, true, op);
                return true;
            } catch (InterruptedException e) {
                return false;
            } catch (InvocationTargetException e) {
                // A CoreException keeps its own status, for example a failed project location
                // check; anything else is wrapped in a generic error status with the page's
                // message.
                Throwable t = e.getTargetException();
                String message = DataTransferMessages.WizardExternalProjectImportPage_errorMessage;
                IStatus status;
                if (t instanceof CoreException) {
                    status = ((CoreException) t).getStatus();
                } else {
                    status = new Status(IStatus.ERROR, IDEWorkbenchPlugin.IDE_WORKBENCH, 1, message, t);
                }
                ErrorDialog.openError(getShell(), message, null, status);
                return false;
            } finally {
                // The structure provider (for example an open archive) is closed on every outcome,
                // including success, so it is not reused after the import attempt.
                ArchiveFileManipulations.closeStructureProvider(importParameters.structureProvider(), getShell());
            }
        }
    }

    /**
     * Opens the import wizard parented to the active workbench window; the return value is always
     * null.
     */
    public Object execute(ExecutionEvent event) {
        final ImportProjectToTEWizard importWizard = new ImportProjectToTEWizard();
        importWizard.init(PlatformUI.getWorkbench(), null);

        WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), importWizard);
        dialog.open();
        return null;
    }

    /**
     * Runs the full import: temp local project, then remote team project, then file contents, data
     * sources and resource properties, then cleanup. Returns the first non-OK status. Cancellation
     * surfaces as CancellationException, and an ExecutionException from waiting on a project is
     * rethrown unchecked.
     */
    private static IStatus createRemoteProjectAndImportData(
        ProjectImportParameters importParameters,
        Shell shell,
        IProgressMonitor mon)
            throws InterruptedException
    {
        ProjectRecord importProject = importParameters.project();
        assert importProject != null;
        log.info("Project import initiated for project '" + importParameters.newProjectName() + "'");
        // A random suffix keeps the temporary project name from colliding with existing projects;
        // the listener also uses this name to recognise the temp project.
        String tempProjectName = "temp_" + SecurityUtils.generateUniqueId();
        CompletableFuture<TeamProjectImpl> futureRemoteProject = new CompletableFuture<>();
        CompletableFuture<DesktopProjectImpl> futureTempProject = new CompletableFuture<>();
        // Project creation is reported back through workspace events, so this listener completes
        // one future per expected project. It matches by both type and name, so unrelated projects
        // added meanwhile are ignored. A second matching event does not change an already
        // completed future.
        DBPProjectListener projectListener = new DBPProjectListener() {
            @Override
            public void handleProjectAdd(DBPProject project) {
                if (project instanceof DesktopProjectImpl tp && project.getName().equals(tempProjectName)) {
                    futureTempProject.complete(tp);
                } else if (project instanceof TeamProjectImpl rp && project.getName().equals(importParameters.newProjectName())) {
                    futureRemoteProject.complete(rp);
                }
            }
        };
        // Registered before either project is created so no add event can be missed; every exit
        // path below removes it again.
        DBPPlatformDesktop.getInstance().getWorkspace().addProjectListener(projectListener);

        var descr = importProject.description;
        // The description is cloned before the local project renames and relocates it, so the temp
        // project gets its own copy; the original reference is restored into the record in the
        // try below for the remote project.
        importProject.description = descr == null ? null : (IProjectDescription) ((ModelObject) descr).clone();
        // Cancelling here happens before the finally block is active, so the listener is removed
        // by hand before throwing.
        if (mon.isCanceled()) {
            DBPPlatformDesktop.getInstance().getWorkspace().removeProjectListener(projectListener);
            throw new CancellationException();
        }
        //// Creating local project.
        log.info("Creating local project '" + tempProjectName + "' for import");
        // Three units: the local project creation gets the monitor as its own sub-monitor, and the
        // remaining work is re-sized after it returns.
        SubMonitor subMonitor = SubMonitor.convert(mon, 3);
        IStatus status = createLocalProject(importProject, importParameters.structureProvider(), tempProjectName,
            shell, subMonitor);
        // On failure the listener is removed by hand, because this return is outside the try whose
        // finally normally does it.
        if (!status.isOK()) {
            DBPPlatformDesktop.getInstance().getWorkspace().removeProjectListener(projectListener);
            return status;
        }
        try {
            ProjectRecord record = importParameters.project();
            // Restores the original description reference, which createLocalProject did not touch
            // because it worked on the clone.
            record.description = descr;
            IWorkspace workspace = ResourcesPlugin.getWorkspace();
            if (record.description == null) {
                // if there is no project description file, create a project description with
                // the new name and the location of the project file
                record.description = workspace.newProjectDescription(importParameters.newProjectName());
                assert record.projectSystemFile != null;
                IPath locationPath = IPath.fromOSString(record.projectSystemFile.getAbsolutePath());

                // if it is under the root use the default location
                if (Platform.getLocation().isPrefixOf(locationPath)) {
                    record.description.setLocation(null);
                } else {
                    record.description.setLocation(locationPath);
                }
            } else {
                // An existing description keeps its location, natures and other settings and only
                // takes the new project name.
                record.description.setName(importParameters.newProjectName());
            }
            File importSource = null;
            // Only file-system imports need a source directory; archive imports read through the
            // structure provider instead, so importSource stays null for them. A project in its
            // default location under the workspace root has no location and is read from the
            // folder of its project file.
            if (record.projectArchiveFile == null) {
                URI locationURI = record.description.getLocationURI();
                // import from file system
                if (locationURI != null) {
                    // A null project argument validates the location for a new project rather than
                    // an existing one.
                    IStatus result = ResourcesPlugin.getWorkspace().validateProjectLocationURI(null, locationURI);
                    if (!result.isOK()) {
                        return result;
                    }
                    importSource = new File(locationURI);
                } else {
                    // No location means the default location under the workspace root, so the
                    // files are read from the folder of the project file.
                    importSource = getProjectFolder(record);
                }
            }

            // For example, a folder import sets two units, one taken by createRemoteProject's
            // split(1) and one by importResourceContentsToRemoteProject's split(1); otherwise one
            // unit is set.
            subMonitor.setWorkRemaining(record.projectArchiveFile == null && importSource != null ? 2 : 1);
            if (subMonitor.isCanceled()) {
                throw new CancellationException();
            }

            ///// Creating remote project
            log.info("Creating remote project '" + importParameters.newProjectName() + "' for import");
            // A non-OK status returns right away; the finally block still removes the listener and
            // deletes the temp project.
            status = createRemoteProject(importParameters, futureRemoteProject, subMonitor);
            if (!status.isOK()) {
                return status;
            }
            // createRemoteProject has already waited on this future before returning OK, so this
            // call normally returns at once.
            TeamProjectImpl newProject = getFutureOrCancel(futureRemoteProject, subMonitor);
            newProject.ensureOpen();
            if (subMonitor.isCanceled()) {
                throw new CancellationException();
            }

            ///// Importing resources
            log.info("Importing resources to remote project '" + importParameters.newProjectName() + "'");
            // Copies the source files, not the temp project's files, into the remote project root;
            // importSource is null for archive imports, which read through the structure provider.
            importResourceContentsToRemoteProject(importSource, newProject, importParameters, subMonitor);
            // The temp project's add event may come after its Eclipse project was created, so this
            // polls once a second until it arrives or the user cancels.
            DBPProject tempProject = getFutureOrCancel(futureTempProject, subMonitor);
            tempProject.ensureOpen();
            if (subMonitor.isCanceled()) {
                throw new CancellationException();
            }

            //// Configure data source registry
            log.info("Importing data sources to remote project '" + importParameters.newProjectName() + "'");
            // Data sources come from the temp project because its registry loads the copied
            // configuration files.
            importDataSourcesToRemoteProject(tempProject, newProject, importParameters, subMonitor);
            if (subMonitor.isCanceled()) {
                throw new CancellationException();
            }

            ///// Import resource properties
            log.info("Importing resource properties to remote project '" + importParameters.newProjectName() + "'");
            // Returns the OK status left by createRemoteProject, since later steps report failure
            // by throwing rather than by status.
            importResourceProperties(tempProject, newProject, subMonitor);
            return status;
        } catch (ExecutionException e) {
            // ExecutionException only arises from waiting on a project future; it is rethrown
            // unchecked and skips the status path.
            throw new RuntimeException(e);
        } catch (CoreException e) {
            // CoreException from importing resources ends the import with its status; cleanup
            // still runs.
            return e.getStatus();
        } finally {
            // Cleanup gets a slice of the outer monitor rather than the possibly exhausted
            // sub-monitor.
            IProgressMonitor cleanupMonitor = mon.slice(1);
            cleanupMonitor.setTaskName("Cleanup temporary data");
            // The cancel flag is cleared so that getFutureOrCancel below still waits for the temp
            // project after a user cancel, instead of throwing at once.
            cleanupMonitor.setCanceled(false);
            DBPPlatformDesktop.getInstance().getWorkspace().removeProjectListener(projectListener);
            // Delete temp project.
            try {
                // Deleting with deleteContent true also removes the copied files on disk; a failed
                // delete is only logged so it cannot hide the import's own result.
                Objects.requireNonNull(getFutureOrCancel(futureTempProject, cleanupMonitor)
                        .getEclipseProject())
                        .delete(true, true, cleanupMonitor);
            } catch (CoreException | ExecutionException ee) {
                log.error(ee);
            }
        }
    }

    /**
     * Polls the future in one-second slices so a user cancel is seen within about a second.
     * Returns the value as soon as it is ready and throws CancellationException once the monitor
     * is cancelled. An ExecutionException from the future is passed on.
     */
    private static <T> T getFutureOrCancel(Future<T> future, IProgressMonitor monitor) throws ExecutionException, InterruptedException {
        while (!monitor.isCanceled()) {
            try {
                // A timeout only ends this slice; the loop checks the cancel flag and waits again.
                return future.get(1, TimeUnit.SECONDS);
            } catch (TimeoutException e) {
                // wait again until cancelled
            }
        }
        // Reached only when the monitor was cancelled before the future completed.
        throw new CancellationException();
    }

    /**
     * Copies each stored resource property set from the temp project to the same relative path in
     * the remote project, skipping paths that were not imported there.
     */
    private static void importResourceProperties(
        DBPProject tempProject,
        TeamProjectImpl newProject,
        SubMonitor subMonitor
    ) {
        // Only a desktop project exposes the full property map; the temp project is created as
        // one, which the assert below checks.
        var localProject = tempProject instanceof DesktopProjectImpl lp ? lp : null;
        assert localProject != null;
        for (var resourceEntry : localProject.getAllResourceProperties().entrySet()) {
            if (subMonitor.isCanceled()) {
                throw new CancellationException();
            }
            String resourcePath = resourceEntry.getKey();
            log.info("Importing properties of resource '" + resourcePath + "' to remote project '" + newProject.getName() + "'");
            var importedResource = newProject.getRootResource().findMember(resourcePath);
            // Resources that were skipped during import, such as dot-prefixed or invalid names,
            // are not found here, so their properties are dropped.
            if (importedResource != null && importedResource.exists()) {
                newProject.setResourceProperties(resourcePath, resourceEntry.getValue());
            }
        }
    }

    /**
     * Moves the temp project's data source configuration into the remote project. When secrets are
     * not imported, they are stripped from the temp configuration before it is saved. When they
     * are, they are copied per data source after the remote registry has loaded the new
     * configuration.
     */
    private static void importDataSourcesToRemoteProject(
        DBPProject tempProject,
        DBPProject newProject,
        ProjectImportParameters importParameters,
        SubMonitor subMonitor
    ) {
        // Remote-only APIs are needed: the remote workspace's resource controller for uploading
        // configuration, and a per-project secret controller.
        var remoteProject = newProject instanceof RemoteProjectImpl rp ? rp : null;
        assert remoteProject != null;

        var remoteWorkspace = DBPPlatformDesktop.getInstance().getWorkspace() instanceof DesktopWorkspaceRemote rw ? rw : null;
        assert remoteWorkspace != null;
        try {
            var tempProjectDsRegistry = tempProject.getDataSourceRegistry() instanceof DataSourceRegistry<?> dsr ? dsr : null;
            assert tempProjectDsRegistry != null;
            // A desktop temp project keeps its secrets in the local secret store, so that
            // controller is used to delete them; other project types use their own project
            // controller.
            DBSSecretController secretController = tempProject instanceof DesktopProjectImpl
                ? LocalSecretController.INSTANCE
                : DBSSecretController.getProjectSecretController(tempProject);
            // Reloads the registry so it reflects the configuration files copied into the temp
            // project.
            tempProjectDsRegistry.refreshConfig();
            // Without secrets, credentials are cleared in the temp registry's in-memory
            // descriptors before saving, so the serialized configuration sent to the server
            // carries none of them.
            if (!importParameters.importSecrets()) {
                for (DBPDataSourceContainer dsDescriptor : tempProjectDsRegistry.getDataSources()) {
                    if (subMonitor.isCanceled()) {
                        throw new CancellationException();
                    }
                    // Only descriptors that are secret objects can have stored secrets deleted;
                    // the reset calls clear the in-memory password and other secrets too.
                    if (dsDescriptor instanceof DBSSecretObject secretObject) {
                        secretController.deleteObjectSecrets(secretObject);
                        dsDescriptor.resetPassword();
                        dsDescriptor.resetAllSecrets();
                    }
                    // Network handler credentials (for example tunnel passwords) are cleared
                    // separately because they live in the handler configurations rather than in
                    // the data source secrets.
                    for (DBWHandlerConfiguration handlerCfg : dsDescriptor.getConnectionConfiguration().getHandlers()) {
                        handlerCfg.setPassword(null);
                        handlerCfg.setSavePassword(false);
                        handlerCfg.setSecureProperties(Collections.emptyMap());
                    }
                }
            }

            // Serializes the temp registry into an in-memory buffer instead of files, so the
            // configuration can be sent as one UTF-8 string.
            DataSourceConfigurationManagerBuffer buffer = new DataSourceConfigurationManagerBuffer();
            tempProjectDsRegistry.saveConfigurationToManager(new DefaultProgressMonitor(subMonitor), buffer, null);
            String configuration = new String(buffer.getData(), StandardCharsets.UTF_8);
            // The server creates the data sources in the remote project, addressed by the project
            // id.
            remoteWorkspace.getResourceController().createProjectDataSources(newProject.getId(), configuration, null);

            if (importParameters.importSecrets()) {
                var remoteSecretController = DBSSecretController.getProjectSecretController(remoteProject);


                // Refreshed first so the remote registry contains the data sources just created on
                // the server; otherwise the loop below would find none.
                remoteProject.getDataSourceRegistry().refreshConfig();
                for (DBPDataSourceContainer newDs : remoteProject.getDataSourceRegistry().getDataSources()) {
                    if (subMonitor.isCanceled()) {
                        throw new CancellationException();
                    }
                    log.info("Importing data source secrets'" + newDs.getId() + "' to remote project '" + remoteProject.getName() + "'");
                    // Data sources keep their ids through serialization, so each remote data
                    // source is matched to its temp counterpart by id.
                    DBPDataSourceContainer oldDs = tempProjectDsRegistry.getDataSource(newDs.getId());
                    // The temp data source's secrets are written into the remote project's secret
                    // controller and then read back into the remote data source.
                    oldDs.persistSecrets(remoteSecretController);
                    newDs.resolveSecrets(remoteSecretController);

                    // Save-password flags and passwords are also copied directly, so the remote
                    // descriptor matches even for values not covered by the secret store.
                    newDs.setSavePassword(oldDs.isSavePassword());
                    DBPConnectionConfiguration oldCfg = oldDs.getConnectionConfiguration();
                    DBPConnectionConfiguration newCfg = newDs.getConnectionConfiguration();
                    newCfg.setUserPassword(oldCfg.getUserPassword());

                    // Handlers are matched by handler id between the remote and temp data sources.
                    for (DBWHandlerConfiguration newHandlerCfg : newDs.getConnectionConfiguration().getHandlers()) {
                        DBWHandlerConfiguration oldHandlerCfg = oldDs.getConnectionConfiguration().getHandler(newHandlerCfg.getId());
                        newHandlerCfg.setPassword(oldHandlerCfg.getPassword());
                        newHandlerCfg.setSavePassword(oldHandlerCfg.isSavePassword());
                        newHandlerCfg.setSecureProperties(oldHandlerCfg.getSecureProperties());
                    }
                    // Each data source's configuration is persisted after its secrets and
                    // credentials are copied, before moving to the next.
                    newDs.persistConfiguration();
                }
                // Refresh the registry after importing secrets
                remoteProject.getDataSourceRegistry().refreshConfig();
            }
        } catch (DBException e) {
            // Data source errors are rethrown unchecked; they are not turned into a status.
            throw new RuntimeException(e);
        }
    }

    /**
     * Chooses the structure provider and top-level entries for the source, then copies them into
     * the remote project root. Project metadata entries at the top level are excluded.
     */
    private static void importResourceContentsToRemoteProject(
        File importSource,
        TeamProjectImpl newProject,
        ProjectImportParameters importParameters,
        SubMonitor subMonitor) throws CoreException {
        ProjectRecord record = importParameters.project();
        assert record != null;
        List<?> filesToImport;
        IImportStructureProvider provider;
        // For archives, the entries under the record's parent are listed, and the strip level
        // removes the leading path segments that sit above the project inside the archive.
        if (record.projectArchiveFile != null) {
            ILeveledImportStructureProvider structProvider = importParameters.structureProvider();
            filesToImport = structProvider.getChildren(record.parent);
            structProvider.setStrip(record.level);
            provider = structProvider;
        } else {
            // For folder imports importSource must be non-null; the caller ensures this when the
            // project record has no archive file.
            filesToImport = FileSystemStructureProvider.INSTANCE.getChildren(importSource);
            provider = FileSystemStructureProvider.INSTANCE;
        }
        IContainer root = newProject.getRootResource();
        assert root != null;

        // The root-level exclusions keep the source's own project and settings folders from being
        // copied over the remote project's metadata.
        importFileSystemObjects(
            provider,
            filesToImport,
            root,
            subMonitor.split(1),
            Set.of(".dbeaver", ".project", ".settings"));
    }

    /**
     * Asks the desktop workspace to create the team project. It then blocks until the project
     * listener reports it and opens its Eclipse project. Any failure is shown to the user and
     * returned as an error status.
     */
    private static IStatus createRemoteProject(
        ProjectImportParameters importParameters,
        Future<TeamProjectImpl> futureRemoteProject,
        SubMonitor subMonitor
    ) throws CoreException {
        try {
            // Create the project
            SubMonitor subTask = subMonitor.split(1).setWorkRemaining(100);
            subTask.setTaskName(DataTransferMessages.WizardProjectsImportPage_CreateProjectsTask);
            DBPPlatformDesktop.getInstance().getWorkspace().createProject(importParameters.newProjectName(), importParameters.newProjectDescription());
            // Waits with no timeout for the listener to complete the future; cancelling the
            // monitor does not interrupt this wait.
            TeamProjectImpl newProject = futureRemoteProject.get();
            IProject project = newProject.getEclipseProject();
            assert project != null;
            // BACKGROUND_REFRESH opens the project without waiting for a full refresh of its
            // contents.
            project.open(IResource.BACKGROUND_REFRESH, subTask.split(70));
            return Status.OK_STATUS;
        } catch (DBException | ExecutionException | InterruptedException e) {
            DBWorkbench.getPlatformUI().showError(
                UINavigatorMessages.dialog_project_create_wizard_error_cannot_create,
                UINavigatorMessages.dialog_project_create_wizard_error_cannot_create_message,
                e
            );
            // The cause's message is preferred because ExecutionException and wrapped errors often
            // carry only a generic message themselves.
            return new Status(
                IStatus.ERROR,
                IDEWorkbenchPlugin.IDE_WORKBENCH,
                2,
                e.getCause() != null ? e.getCause().getLocalizedMessage() : e.getLocalizedMessage(),
                e);
        }
    }

    /**
     * Imports the passed file system objects into the workspace.
     */
    private static void importFileSystemObjects(
        IImportStructureProvider provider,
        List<?> filesToImport,
        IContainer targetContainer,
        IProgressMonitor monitor,
        Set<String> rootExcludes) throws CoreException {

        // One unit per top-level entry, so progress advances once each entry and its subtree are
        // done.
        SubMonitor subMonitor = SubMonitor.convert(monitor, filesToImport.size());
        if (subMonitor.isCanceled()) {
            throw new CancellationException();
        }

        for (Object fileSystemObject : filesToImport) {
            SubMonitor iterationMonitor = subMonitor.split(1);
            String name = provider.getLabel(fileSystemObject);
            // Exclusions are checked against the entry's label, which is its plain name, and apply
            // only at the top level.
            if (!rootExcludes.contains(name)) {
                importRecursivelyFrom(provider, fileSystemObject, targetContainer, iterationMonitor);
            }
        }
    }

    /**
     * Recursively imports the passed file system object and its child objects into the workspace.
     */
    private static void importRecursivelyFrom(
        IImportStructureProvider provider,
        Object fileSystemObject,
        IContainer targetContainer,
        IProgressMonitor mon) throws CoreException {

        // One hundred units per object, split between creating the folder and importing its
        // children, or used for writing a file.
        SubMonitor subMonitor = SubMonitor.convert(mon, 100);
        String name = provider.getLabel(fileSystemObject);
        if (subMonitor.isCanceled()) {
            throw new CancellationException();
        }
        // Dot-prefixed names are skipped at every depth, so hidden files and folders anywhere in
        // the tree are never imported.
        if (name.startsWith(".")) {
            return;
        }
        // Names the resource layer would reject are logged and skipped; the rest of the import
        // continues.
        try {
            GeneralUtils.validateResourceNameUnconditionally(name);
        } catch (DBException e) {
            log.warn("Skipping invalid resource '" + name + "'. " + e.getMessage()); //$NON-NLS-1$
            return;
        }
        log.info("Importing resource '" + name + "' to remote project '" + targetContainer.getProject() + "'");

        String fileObjectPath = provider.getFullPath(fileSystemObject);
        subMonitor.subTask(fileObjectPath);

        if (provider.isFolder(fileSystemObject)) {
            IFolder folder = targetContainer.getFolder(new Path(name));
            try {
                // An existing folder is reused. A failed create is only logged and the children
                // are still attempted, which then fail or succeed on their own.
                if (!folder.exists()) {
                    folder.create(true, true, subMonitor.split(100));
                }
            } catch (CoreException e) {
                log.error(e);
            }
            // A null child list is treated like an empty folder.
            List<?> children = provider.getChildren(fileSystemObject);
            if (children != null) {
                // The children share 90 units, one slice each; for example, a folder with 3
                // children gives each child a 1/3 share.
                SubMonitor loopMonitor = subMonitor.split(90).setWorkRemaining(children.size());
                for (Object child : children) {
                    importRecursivelyFrom(provider, child, folder, loopMonitor.split(1));
                }
            }
        } else {
            IFile targetResource = targetContainer.getFile(new Path(provider.getLabel(fileSystemObject)));

            // The stream is closed by try-with-resources; read or close errors are logged and the
            // file is skipped, while resource errors propagate as CoreException.
            try (InputStream contentStream = provider.getContents(fileSystemObject)) {
                if (contentStream != null) {
                    // An existing file is overwritten in place with force and local history
                    // enabled; otherwise a new file is created.
                    if (targetResource.exists()) {
                        targetResource.setContents(contentStream, true, true, subMonitor.split(100));
                    } else {
                        targetResource.create(contentStream, true, subMonitor.split(100));
                    }
                }
            } catch (IOException e) {
                log.error(e);
            }
        }
    }


    /**
     * Builds the temporary local Eclipse project under the given name and copies the source into
     * it. An archive is imported through its structure provider; a folder is copied into a project
     * at the default location. Returns the first non-OK status. The record's description is
     * renamed in place, which is why the caller passes a clone.
     */
    private static IStatus createLocalProject(
        ProjectRecord record,
        ILeveledImportStructureProvider structureProvider,
        String projectName,
        Shell shell,
        IProgressMonitor mon) throws InterruptedException {

        // Both flags are fixed for this import: files are always copied and the project is never
        // closed afterwards.
        boolean copyFiles = true;
        boolean closeProjectsAfterImport = false;
        // Every overwrite prompt is answered "NO"; the folder import below overrides this with
        // setOverwriteResources.
        IOverwriteQuery overwriteQuery = s -> "NO";

        // Three units: project creation, file copy, and a possible close.
        SubMonitor subMonitor = SubMonitor.convert(mon, 3);
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        final IProject project = workspace.getRoot().getProject(projectName);

        // With no description, one is made with the temp name; a project file under the workspace
        // root gets the default location, anything else keeps its own location.
        if (record.description == null && record.projectSystemFile != null) {
            // if there is no project description file, create a project description with
            // the given name and the location of the project file
            record.description = workspace.newProjectDescription(projectName);
            IPath locationPath = IPath.fromOSString(record.projectSystemFile
                .getAbsolutePath());
            // if it is under the root use the default location
            if (Platform.getLocation().isPrefixOf(locationPath)) {
                record.description.setLocation(null);
            } else {
                record.description.setLocation(locationPath);
            }
        } else {
            // Renaming keeps the temp project apart from the real name, which the remote project
            // will use.
            record.description.setName(projectName);
        }

        // import from archive
        if (record.projectArchiveFile != null) {
            // Lists entries under the project's folder inside the archive, stripping the leading
            // path levels so files land at the project root.
            List<?> fileSystemObjects = structureProvider.getChildren(record.parent);
            structureProvider.setStrip(record.level);
            // Imports into the project's workspace path using the archive's root as the source.
            ImportOperation operation = new ImportOperation(project.getFullPath(), structureProvider.getRoot(),
                structureProvider, overwriteQuery, fileSystemObjects);
            operation.setContext(shell);
            try {
                // A CoreException cause keeps its own status; other causes become an error status
                // with the cause's message.
                operation.run(subMonitor.split(1));
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof CoreException) {
                    return ((CoreException) e.getCause()).getStatus();
                }
                return new Status(IStatus.ERROR, IDEWorkbenchPlugin.IDE_WORKBENCH, 2, e
                    .getCause().getLocalizedMessage(), e);
            }
            if (closeProjectsAfterImport) {
                try {
                    project.close(subMonitor.split(1));
                } catch (CoreException e) {
                    return e.getStatus();
                }
            }
            // The operation's own status may report problems with single files even when run
            // finished without throwing.
            return operation.getStatus();
        }
        File importSource = null;
        if (copyFiles) {
            // For folders, the description's location decides where the files are read from.
            URI locationURI = record.description.getLocationURI(); // import from
            // file system
            if (locationURI != null) {
                // Validated against the temp project handle, so a location that overlaps existing
                // projects or the workspace root is rejected before anything is created.
                IStatus result = ResourcesPlugin.getWorkspace()
                    .validateProjectLocationURI(project, locationURI);
                if (!result.isOK()) {
                    return result;
                }
                importSource = new File(locationURI);
                // A fresh description keeps the build spec, comment, references and natures but no
                // location, so the temp project is created at the default workspace location and
                // the files are copied into it rather than used in place.
                IProjectDescription desc = workspace.newProjectDescription(projectName);
                desc.setBuildSpec(record.description.getBuildSpec());
                desc.setComment(record.description.getComment());
                desc.setDynamicReferences(record.description
                    .getDynamicReferences());
                desc.setNatureIds(record.description.getNatureIds());
                desc.setReferencedProjects(record.description
                    .getReferencedProjects());
                record.description = desc;
            } else {
                importSource = getProjectFolder(record);
            }
        }

        // Create the project
        subMonitor.setWorkRemaining(copyFiles && importSource != null ? 2 : 1);
        // The create step takes one unit, split 30 to create and 70 to open the project.
        try {
            SubMonitor subTask = subMonitor.split(1).setWorkRemaining(100);
            subTask
                .setTaskName(DataTransferMessages.WizardProjectsImportPage_CreateProjectsTask);

            // Fails with a CoreException status if a project with this name already exists.
            project.create(record.description, subTask.split(30));
            project.open(IResource.BACKGROUND_REFRESH, subTask.split(70));
            subTask.setTaskName(""); //$NON-NLS-1$
        } catch (CoreException e) {
            return e.getStatus();
        }

        IStatus result = Status.OK_STATUS;

        // For example, with the source folder as importSource, its top-level entries are imported
        // into the project root.
        if (copyFiles && importSource != null) {
            List<?> filesToImport = FileSystemStructureProvider.INSTANCE
                .getChildren(importSource);
            ImportOperation operation = new ImportOperation(project.getFullPath(), importSource,
                FileSystemStructureProvider.INSTANCE, overwriteQuery, filesToImport);
            operation.setContext(shell);
            // Existing resources, such as a project file the create step already wrote, are
            // overwritten without asking the overwrite query.
            operation.setOverwriteResources(true);
            // Files go directly under the project root instead of being nested under the source
            // folder's path.
            operation.setCreateContainerStructure(false);
            try {
                operation.run(subMonitor.split(1));
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof CoreException) {
                    return ((CoreException) e.getCause()).getStatus();
                }
                return new Status(IStatus.ERROR, IDEWorkbenchPlugin.IDE_WORKBENCH, 2, e
                    .getCause().getLocalizedMessage(), e);
            }
        }

        if (closeProjectsAfterImport) {
            try {
                project.close(subMonitor.split(1));
            } catch (CoreException e) {
                return e.getStatus();
            }
        }
        return result;
    }

    /**
     * When the project file is a regular file, its parent directory is the project folder;
     * otherwise the path itself is taken as the folder.
     */
    private static File getProjectFolder(ProjectRecord record) {
        return record.projectSystemFile.isFile() ? record.projectSystemFile.getParentFile() : record.projectSystemFile;
    }

}
