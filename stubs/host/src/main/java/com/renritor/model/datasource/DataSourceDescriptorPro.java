// Stand-in for the maker's connection descriptor of its editions: also answers the filter shared with all users.
package com.renritor.model.datasource;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.app.DBPDataSourceRegistry;
import org.jkiss.dbeaver.model.connection.DBPDriver;
import org.jkiss.dbeaver.model.struct.DBSObjectFilter;
import org.jkiss.dbeaver.registry.DataSourceDescriptor;

public class DataSourceDescriptorPro extends DataSourceDescriptor {

    public DataSourceDescriptorPro(@NotNull DBPDataSourceRegistry registry, @NotNull String id, @NotNull DBPDriver driver) {
        super(registry, id, driver);
    }

    @Nullable
    public DBSObjectFilter getCachedAllUsersFilter(@NotNull Class<?> type, @Nullable Object parentObject) {
        DBSObjectFilter filter = getAllUsersFilters().get(filterKey(type, parentObject));
        return filter == null ? null : new DBSObjectFilter(filter);
    }
}
