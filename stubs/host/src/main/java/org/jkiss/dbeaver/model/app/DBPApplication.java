// Stand-in for the host platform's application contract.
package org.jkiss.dbeaver.model.app;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;

public interface DBPApplication {

    boolean isDistributed();

    boolean hasProductFeature(@NotNull String featureName);

    @NotNull
    DBPPreferenceStore getPreferenceStore();

    boolean isWorkspaceSwitchingAllowed();

    boolean isEarlyAccessProgram();

    boolean isEarlyAccessBuild();

    long getEventDispatchPeriod();

    @NotNull
    String defaultDistributedDriversFolderName();
}
