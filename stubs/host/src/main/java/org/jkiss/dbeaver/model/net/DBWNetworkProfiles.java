// Stand-in for the host platform's set of network profiles of a project or of the whole platform.
package org.jkiss.dbeaver.model.net;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.Log;

public class DBWNetworkProfiles {

    private static final Log log = Log.getLog(DBWNetworkProfiles.class);

    private final Supplier<List<DBWNetworkProfile>> loader;
    private volatile List<DBWNetworkProfile> profiles;

    public DBWNetworkProfiles(@NotNull Supplier<List<DBWNetworkProfile>> loader) {
        this.loader = loader;
    }

    @NotNull
    public List<DBWNetworkProfile> getProfiles() {
        if (profiles == null) {
            reloadProfiles();
        }
        return profiles;
    }

    @Nullable
    public DBWNetworkProfile getProfile(@Nullable String name) {
        if (name == null) {
            return null;
        }
        return getProfiles().stream().filter(p -> p.getProfileName().equals(name)).findFirst().orElse(null);
    }

    public void reloadProfiles() {
        try {
            profiles = new ArrayList<>(loader.get());
        } catch (RuntimeException e) {
            log.error("Error loading network profiles", e);
            profiles = new ArrayList<>();
        }
    }
}
