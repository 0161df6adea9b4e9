/*
 * Decides whether navigator object filters may be changed by the current user and edits them
 * either as shared all-users filters or as per-user filters. Per-user filters apply only in a
 * distributed workspace and only for nodes owned by a non-private project; in every other case the
 * dialog falls back to the base delegate. Changing an all-users filter needs the
 * "database-developer" realm permission. After the dialog closes, setParentNodeFilter or
 * removeUserFilter stores the result on the parent node, saves user filters through
 * UserDBSObjectFilterUtils where needed, and refreshes the parent node in the navigator.
 */
package com.renritor.team.ui.navigator;

import com.renritor.model.datasource.DataSourceDescriptorPro;
import com.renritor.team.ui.navigator.dialog.EditObjectFilterDialogTE;

import java.util.Collections;
import java.util.Objects;

import org.eclipse.swt.widgets.Shell;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.navigator.DBNDatabaseNode;
import org.jkiss.dbeaver.model.navigator.meta.DBXTreeItem;
import org.jkiss.dbeaver.model.struct.DBSObjectFilter;
import org.jkiss.dbeaver.registry.UserDBSObjectFilterUtils;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.navigator.UIServiceFilterConfig;
import org.jkiss.dbeaver.ui.navigator.actions.NavigatorHandlerFilterConfig;
import org.jkiss.dbeaver.ui.navigator.actions.NavigatorHandlerRefresh;
import org.jkiss.dbeaver.ui.navigator.dialogs.EditObjectFilterDialog;

public class UIServiceFilterConfigTEImpl implements UIServiceFilterConfig {


    @Override
    public boolean isUserChangeable(DBSObjectFilter filter) {
        // A null filter is never changeable; a user filter always is, and an all-users filter only
        // with the permission.
        return filter != null && (filter.isUserFilter() || userHasAllUsersFilterChangePermission());
    }

    @Override
    public boolean canBeFilteredByUser(DBNDatabaseNode originalNode) {
        // Filtering is allowed when the node's filter is not global, when per-user filters are in
        // use, or when the permission is held.
        return !NavigatorHandlerFilterConfig.isGlobalFilter(originalNode, originalNode.getParentNode())
            || isUseUserFilter(originalNode) || userHasAllUsersFilterChangePermission();
    }

    @Override
    public void configFilterInDialog(Shell shell, DBNDatabaseNode originalNode, DBNDatabaseNode parentNode, DBXTreeItem itemsMeta) throws DBException {
        new FilterConfigDelegateTE(shell, originalNode, parentNode, itemsMeta).configFilterInDialog();
    }

    @Override
    public void setParentNodeFilter(DBNDatabaseNode parentNode, DBXTreeItem itemsMeta, DBSObjectFilter currentDialogFilter) throws DBException {
        final boolean isCurrentUserFilter = currentDialogFilter.isUserFilter();
        // The third argument is the negation of the user flag, so an all-users filter is stored as
        // true and a user filter as false; user filters are then saved at data source level before
        // the refresh.
        parentNode.setNodeFilter(itemsMeta, currentDialogFilter, !isCurrentUserFilter);

        if (isCurrentUserFilter) {
            UserDBSObjectFilterUtils.updateUserObjectFilters(parentNode.getDataSourceContainer());
        }
        NavigatorHandlerRefresh.refreshNavigator(Collections.singletonList(parentNode));
    }

    public void removeUserFilter(DBNDatabaseNode parentNode, DBXTreeItem itemsMeta) throws DBException {
        // Replacing the node filter with the cached all-users filter drops the user filter; when
        // no cached filter can be found, null is passed.
        parentNode.setNodeFilter(itemsMeta, getAllUsersFilter(parentNode, itemsMeta), false);
        UserDBSObjectFilterUtils.updateUserObjectFilters(parentNode.getDataSourceContainer());
        NavigatorHandlerRefresh.refreshNavigator(Collections.singletonList(parentNode));
    }

    @Override
    public boolean isUseUserFilter(DBNDatabaseNode originalNode) {
        // True only in a distributed workspace when the node has an owner project that is not
        // private.
        return DBWorkbench.isDistributed() && originalNode.getOwnerProjectOrNull() != null
            && !originalNode.getOwnerProjectOrNull().isPrivateProject();
    }

    private boolean userHasAllUsersFilterChangePermission() {
        return DBWorkbench.getPlatform().getWorkspace().hasRealmPermission("database-developer");
    }

    private DBSObjectFilter getAllUsersFilter(DBNDatabaseNode parentNode, DBXTreeItem itemsMeta) {
        // A cached filter is returned only when the child class is known and the container is a
        // DataSourceDescriptorPro; otherwise the result is null.
        final Class<?> childClass = parentNode.getChildrenOrFolderClass(itemsMeta);
        if (childClass != null && parentNode.getDataSourceContainer() instanceof DataSourceDescriptorPro descriptorPRO) {
            return descriptorPRO.getCachedAllUsersFilter(childClass, parentNode.getFilterObject());
        }
        return null;
    }

    private class FilterConfigDelegateTE extends NavigatorHandlerFilterConfig.FilterConfigDelegate {
        /**
         * The permission is read once, when the delegate is created, so one dialog session sees
         * one value.
         */
        private final boolean isUserHasAllUsersFiltersChangePermission = userHasAllUsersFilterChangePermission();

        /**
         * Set in configFilterInDialog and read in processOKResponse, so it records whether the
         * dialog opened on a user filter.
         */
        private boolean isStartWithUserFilter;

        public FilterConfigDelegateTE(Shell shell, DBNDatabaseNode originalNode, DBNDatabaseNode parentNode, DBXTreeItem itemsMeta) {
            super(shell, originalNode, parentNode, itemsMeta);
        }

        @Override
        public void configFilterInDialog() throws DBException {
            if (isUseUserFilter(originalNode)) {
                final DBSObjectFilter objectFilter = getObjectFilter();
                isStartWithUserFilter = objectFilter.isUserFilter();
                final DBSObjectFilter allUsersFilter;
                final DBSObjectFilter currentUserFilter;
                // When the current filter is a user filter, the all-users side comes from the
                // cache; otherwise the current filter is the all-users side and an empty filter
                // flagged as user filter is the per-user side.
                if (isStartWithUserFilter) {
                    allUsersFilter = getAllUsersFilter();
                    currentUserFilter = objectFilter;
                } else {
                    allUsersFilter = objectFilter;
                    currentUserFilter = new DBSObjectFilter();
                    currentUserFilter.setUserFilter(true);
                }
                EditObjectFilterDialog dialog = new EditObjectFilterDialogTE(
                    shell,
                    dsRegistry,
                    createDialogTitle(false),
                    allUsersFilter,
                    currentUserFilter,
                    isStartWithUserFilter,
                    isUserHasAllUsersFiltersChangePermission
                );
                processDialogResponse(dialog);
            } else {
                super.configFilterInDialog();
            }
        }

        private DBSObjectFilter getAllUsersFilter() {
            // An empty filter stands in when nothing is cached, so the dialog never receives null.
            return Objects.requireNonNullElseGet(UIServiceFilterConfigTEImpl.this.getAllUsersFilter(parentNode, itemsMeta), DBSObjectFilter::new);
        }

        @Override
        protected void processOKResponse(EditObjectFilterDialog dialog) throws DBException {
            // Example: a user without the permission who started on a user filter and picks all
            // users gets the user filter removed and then returns, so the node falls back to the
            // cached all-users filter and nothing else is stored.
            final boolean isAllUsersFilter = !dialog.getFilter().isUserFilter();
            if (isStartWithUserFilter && isAllUsersFilter) {
                removeUserFilter(parentNode, itemsMeta);
            }
            if (isAllUsersFilter && !isUserHasAllUsersFiltersChangePermission) {
                return;
            }
            setParentNodeFilter(parentNode, itemsMeta, dialog.getFilter());
        }
    }



}
