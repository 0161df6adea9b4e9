// Stand-in for the host platform's registry cache access: dropping a data source without touching the server.
package org.jkiss.dbeaver.model.app;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;

public interface DBPDataSourceRegistryCache {

    void removeDataSourceFromList(@NotNull DBPDataSourceContainer dataSource);
}
