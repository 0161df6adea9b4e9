// Stand-in for the host platform's per-user navigator filters: kept on the server as the user's settings of the connection.
package org.jkiss.dbeaver.registry;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.auth.SMObjectType;
import org.jkiss.dbeaver.model.security.SMController;
import org.jkiss.dbeaver.model.security.SMObjectSettings;
import org.jkiss.dbeaver.model.struct.DBSObjectFilter;
import org.jkiss.utils.CommonUtils;

public class UserDBSObjectFilterUtils {

    private static final Log log = Log.getLog(UserDBSObjectFilterUtils.class);
    private static final Gson gson = new Gson();
    private static final Type FILTERS_TYPE = new TypeToken<Map<String, DBSObjectFilter>>() {}.getType();

    public static boolean hasUserFilters(@NotNull DBPDataSourceContainer dataSourceContainer) {
        return dataSourceContainer instanceof DataSourceDescriptor descriptor && !descriptor.getUserFilters().isEmpty();
    }

    public static void updateUserObjectFilters(@NotNull DBPDataSourceContainer dataSourceContainer) throws DBException {
        if (!(dataSourceContainer instanceof DataSourceDescriptor descriptor)) {
            return;
        }
        SMController controller = getController(descriptor.getProject());
        if (controller == null) {
            throw new DBException("User filters need a session with the server");
        }
        if (descriptor.getUserFilters().isEmpty()) {
            deleteUserFilters(controller, descriptor);
        } else {
            controller.setObjectSettings(
                descriptor.getProject().getId(),
                SMObjectType.datasource,
                descriptor.getId(),
                Map.of(DataSourceNavigatorSettings.SETTING_USER_FILTERS, gson.toJson(descriptor.getUserFilters(), FILTERS_TYPE)));
        }
    }

    public static void clearUserObjectFilters(@NotNull DBPDataSourceContainer dataSourceContainer) throws DBException {
        if (!(dataSourceContainer instanceof DataSourceDescriptor descriptor)) {
            return;
        }
        descriptor.getUserFilters().clear();
        SMController controller = getController(descriptor.getProject());
        if (controller != null) {
            deleteUserFilters(controller, descriptor);
        }
    }

    public static void loadUserObjectFilters(@NotNull DataSourceDescriptor descriptor) {
        SMController controller = getController(descriptor.getProject());
        if (controller == null) {
            return;
        }
        try {
            List<SMObjectSettings> settings = controller.getObjectSettings(
                descriptor.getProject().getId(),
                SMObjectType.datasource,
                descriptor.getId(),
                new String[] {DataSourceNavigatorSettings.SETTING_USER_FILTERS});
            descriptor.getUserFilters().clear();
            for (SMObjectSettings objectSettings : settings) {
                String value = objectSettings.settings() == null ? null : objectSettings.settings().get(DataSourceNavigatorSettings.SETTING_USER_FILTERS);
                if (!CommonUtils.isEmpty(value)) {
                    Map<String, DBSObjectFilter> filters = gson.fromJson(value, FILTERS_TYPE);
                    filters.values().forEach(f -> f.setUserFilter(true));
                    descriptor.getUserFilters().putAll(filters);
                }
            }
        } catch (DBException e) {
            log.error("Error reading user filters of connection '" + descriptor.getName() + "'", e);
        }
    }

    private static void deleteUserFilters(@NotNull SMController controller, @NotNull DataSourceDescriptor descriptor) throws DBException {
        controller.deleteObjectSettings(
            descriptor.getProject().getId(),
            SMObjectType.datasource,
            descriptor.getId(),
            Set.of(DataSourceNavigatorSettings.SETTING_USER_FILTERS));
    }

    @Nullable
    private static SMController getController(@NotNull DBPProject project) {
        return project.isPrivateProject() ? null : DBUtils.getAdapter(SMController.class, project.getWorkspaceSession());
    }
}
