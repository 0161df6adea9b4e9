// Stand-in for the maker's desktop application base: the host's start sequence under Equinox.
package com.renritor.application;

import com.renritor.model.license.DBPLicenseService;
import com.renritor.model.license.app.DBPApplicationLicensed;
import com.renritor.model.qm.QMService;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.core.DBeaverActivator;
import org.jkiss.dbeaver.core.DesktopPlatform;
import org.jkiss.dbeaver.model.app.DBPApplication;
import org.jkiss.dbeaver.model.app.DBPPlatform;
import org.jkiss.dbeaver.model.app.DBPWorkspace;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.app.standalone.ApplicationWorkbenchAdvisor;

public abstract class DBeaverApplicationPro implements IApplication, DBPApplication, DBPApplicationLicensed {

    private static final Log log = Log.getLog(DBeaverApplicationPro.class);

    private final String dataFolderName;
    private final String workspaceName;
    private final String workspacesConfigFile;

    protected DBeaverApplicationPro(@NotNull String dataFolderName, @NotNull String workspaceName, @NotNull String workspacesConfigFile) {
        this.dataFolderName = dataFolderName;
        this.workspaceName = workspaceName;
        this.workspacesConfigFile = workspacesConfigFile;
    }

    @Override
    public Object start(IApplicationContext context) throws Exception {
        Location instanceLoc = Platform.getInstanceLocation();
        if (!instanceLoc.isSet()) {
            instanceLoc.set(getDefaultWorkspace().toUri().toURL(), false);
        }
        if (!instanceLoc.lock()) {
            log.error("Workspace " + instanceLoc.getURL() + " is used by another process");
            return EXIT_OK;
        }
        Display display = PlatformUI.createDisplay();
        DesktopPlatform platform = new DesktopPlatform(this);
        DBWorkbench.setPlatform(platform);
        try {
            beforeWorkspaceInitialization();
            platform.setWorkspace(createWorkspace(platform));
            context.applicationRunning();
            int rc = PlatformUI.createAndRunWorkbench(display, createWorkbenchAdvisor());
            return rc == PlatformUI.RETURN_RESTART ? EXIT_RESTART : EXIT_OK;
        } finally {
            platform.dispose();
            display.dispose();
            instanceLoc.release();
        }
    }

    @Override
    public void stop() {
        if (!PlatformUI.isWorkbenchRunning()) {
            return;
        }
        IWorkbench workbench = PlatformUI.getWorkbench();
        Display display = workbench.getDisplay();
        display.syncExec(() -> {
            if (!display.isDisposed()) {
                workbench.close();
            }
        });
    }

    @NotNull
    private Path getDefaultWorkspace() throws Exception {
        Path home = Path.of(System.getProperty("user.home"), dataFolderName);
        if (!Files.exists(home) && tryMigrateFromPreviousVersion(home)) {
            log.info("Settings migrated to " + home);
        }
        Path workspace = home.resolve(workspaceName);
        Files.createDirectories(workspace);
        Files.writeString(home.resolve(workspacesConfigFile), workspace + System.lineSeparator());
        return workspace;
    }

    protected boolean tryMigrateFromPreviousVersion(@NotNull Path homeDir) {
        return false;
    }

    public void beforeWorkspaceInitialization() {
        log.debug("Initializing workspace at " + Platform.getInstanceLocation().getURL());
    }

    @NotNull
    public abstract DBPWorkspace createWorkspace(@NotNull DBPPlatform platform);

    @NotNull
    protected IWorkspace loadEclipseWorkspace() {
        return ResourcesPlugin.getWorkspace();
    }

    @NotNull
    protected ApplicationWorkbenchAdvisor createWorkbenchAdvisor() {
        return new ApplicationWorkbenchAdvisorPro(this);
    }

    @NotNull
    protected DBPLicenseService createLicenseService() {
        // Without a licence server there is no licence.
        return refresh -> null;
    }

    @NotNull
    @Override
    public DBPLicenseService getLicenseService() {
        return createLicenseService();
    }

    @Nullable
    public QMService getQueryManagerService() {
        return null;
    }

    @NotNull
    @Override
    public DBPPreferenceStore getPreferenceStore() {
        return DBeaverActivator.getInstance().getPreferences();
    }

    @Override
    public boolean isDistributed() {
        return false;
    }

    @Override
    public boolean hasProductFeature(@NotNull String featureName) {
        return true;
    }
}
