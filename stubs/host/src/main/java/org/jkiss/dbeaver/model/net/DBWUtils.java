// Stand-in for the host platform's network helpers.
package org.jkiss.dbeaver.model.net;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;

public class DBWUtils {

    @Nullable
    public static DBWNetworkProfile getNetworkProfile(@NotNull DBPDataSourceContainer dataSourceContainer) {
        String profileName = dataSourceContainer.getConnectionConfiguration().getConfigProfileName();
        return dataSourceContainer.getRegistry().getNetworkProfiles().getProfile(profileName);
    }
}
