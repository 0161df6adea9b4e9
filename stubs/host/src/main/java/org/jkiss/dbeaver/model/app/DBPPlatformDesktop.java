// Stand-in for the host platform's desktop runtime.
package org.jkiss.dbeaver.model.app;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.runtime.DBWorkbench;

public interface DBPPlatformDesktop extends DBPPlatform {

    @NotNull
    static DBPPlatformDesktop getInstance() {
        return (DBPPlatformDesktop) DBWorkbench.getPlatform();
    }
}
