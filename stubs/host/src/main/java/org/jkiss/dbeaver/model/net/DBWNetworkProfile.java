// Stand-in for the host platform's network profile: named handler settings shared by connections.
package org.jkiss.dbeaver.model.net;

import java.util.ArrayList;
import java.util.List;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;

public class DBWNetworkProfile {

    private final String profileName;
    private final List<DBWHandlerConfiguration> configurations = new ArrayList<>();

    public DBWNetworkProfile(@NotNull String profileName) {
        this.profileName = profileName;
    }

    public String getProfileName() {
        return profileName;
    }

    @NotNull
    public List<DBWHandlerConfiguration> getConfigurations() {
        return configurations;
    }

    @Nullable
    public DBWHandlerConfiguration getConfiguration(@NotNull DBWHandlerDescriptor descriptor) {
        for (DBWHandlerConfiguration configuration : configurations) {
            if (configuration.getHandlerDescriptor().equals(descriptor)) {
                return configuration;
            }
        }
        return null;
    }
}
