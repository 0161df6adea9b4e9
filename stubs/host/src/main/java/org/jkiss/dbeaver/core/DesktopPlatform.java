// Stand-in for the host platform's desktop runtime that the application starts.
package org.jkiss.dbeaver.core;

import com.google.gson.JsonParser;

import java.util.List;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBConfigurationController;
import org.jkiss.dbeaver.model.DBFileController;
import org.jkiss.dbeaver.model.app.DBPApplication;
import org.jkiss.dbeaver.model.app.DBPApplicationConfigurator;
import org.jkiss.dbeaver.model.app.DBPPlatformDesktop;
import org.jkiss.dbeaver.model.app.DBPWorkspace;
import org.jkiss.dbeaver.model.net.DBWNetworkProfile;
import org.jkiss.dbeaver.model.net.DBWNetworkProfiles;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;
import org.jkiss.dbeaver.registry.DataSourceRegistry;

public class DesktopPlatform implements DBPPlatformDesktop {

    private static final Log log = Log.getLog(DesktopPlatform.class);
    private static final String NETWORK_PROFILES_FILE = "network-profiles.json";

    private final DBPApplication application;
    private final DBWNetworkProfiles networkProfiles = new DBWNetworkProfiles(this::loadNetworkProfiles);
    private volatile DBPWorkspace workspace;

    public DesktopPlatform(@NotNull DBPApplication application) {
        this.application = application;
    }

    @NotNull
    @Override
    public DBPApplication getApplication() {
        return application;
    }

    @NotNull
    @Override
    public DBPWorkspace getWorkspace() {
        DBPWorkspace current = workspace;
        if (current == null) {
            throw new IllegalStateException("The workspace is not created yet");
        }
        return current;
    }

    public void setWorkspace(@NotNull DBPWorkspace workspace) {
        this.workspace = workspace;
    }

    @NotNull
    @Override
    public DBPPreferenceStore getPreferenceStore() {
        return application.getPreferenceStore();
    }

    @NotNull
    @Override
    public DBWNetworkProfiles getNetworkProfiles() {
        return networkProfiles;
    }

    @NotNull
    private List<DBWNetworkProfile> loadNetworkProfiles() {
        try {
            String data = getConfigurationController(null).loadConfigurationFile(NETWORK_PROFILES_FILE);
            return data == null ? List.of() : DataSourceRegistry.parseNetworkProfiles(JsonParser.parseString(data).getAsJsonObject());
        } catch (DBException e) {
            log.error("Error reading global network profiles", e);
            return List.of();
        }
    }

    @NotNull
    @Override
    public DBConfigurationController getConfigurationController(@Nullable String pluginId) {
        if (application instanceof DBPApplicationConfigurator configurator) {
            return configurator.createConfigurationController(pluginId);
        }
        return new LocalConfigurationController(getWorkspace().getMetadataFolder().resolve(pluginId == null ? ".config" : pluginId));
    }

    @Nullable
    @Override
    public DBFileController getFileController() {
        return application instanceof DBPApplicationConfigurator configurator ? configurator.createFileController() : null;
    }

    public void dispose() {
        DBPWorkspace current = workspace;
        workspace = null;
        if (current != null) {
            try {
                current.dispose();
            } catch (Exception e) {
                log.error("Error disposing workspace", e);
            }
        }
    }
}
