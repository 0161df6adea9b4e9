// Stand-in for the host platform's data source registry of a project.
package org.jkiss.dbeaver.model.app;

import java.util.Collection;
import java.util.List;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.net.DBWNetworkProfiles;

public interface DBPDataSourceRegistry {

    @NotNull
    DBPProject getProject();

    @Nullable
    DBPDataSourceContainer getDataSource(String id);

    @NotNull
    List<? extends DBPDataSourceContainer> getDataSources();

    void updateDataSource(@NotNull DBPDataSourceContainer dataSource) throws DBException;

    boolean refreshConfig();

    boolean refreshConfig(@Nullable Collection<String> dataSourceIds);

    @NotNull
    DBWNetworkProfiles getNetworkProfiles();

    void addChangeListener(@NotNull Runnable listener);

    void removeChangeListener(@NotNull Runnable listener);
}
