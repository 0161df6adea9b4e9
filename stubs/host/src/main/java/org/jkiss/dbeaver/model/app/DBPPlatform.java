// Stand-in for the host platform's runtime: application, workspace, preferences and controllers.
package org.jkiss.dbeaver.model.app;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.DBConfigurationController;
import org.jkiss.dbeaver.model.DBFileController;
import org.jkiss.dbeaver.model.net.DBWNetworkProfiles;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;

public interface DBPPlatform {

    @NotNull
    DBPApplication getApplication();

    @NotNull
    DBPWorkspace getWorkspace();

    @NotNull
    DBPPreferenceStore getPreferenceStore();

    @NotNull
    DBWNetworkProfiles getNetworkProfiles();

    @NotNull
    DBConfigurationController getConfigurationController(@Nullable String pluginId);

    @Nullable
    DBFileController getFileController();
}
