/*
 * Decides whether the canRemoveUserFilters property holds for the selected object, for use in menu
 * and handler enablement; it is true only for data source nodes whose container has user filters.
 */
package com.renritor.team.ui.navigator.actions;

import org.eclipse.core.expressions.PropertyTester;
import org.jkiss.dbeaver.model.navigator.DBNDataSource;
import org.jkiss.dbeaver.model.navigator.DBNNode;
import org.jkiss.dbeaver.registry.UserDBSObjectFilterUtils;
import org.jkiss.dbeaver.utils.RuntimeUtils;

public class NavigatorFilterPropertyTester extends PropertyTester {

    public static final String PROP_CAN_REMOVE_USER_FILTERS = "canRemoveUserFilters";

    @Override
    public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
        // A receiver that cannot be adapted to a navigator node, or any other property name,
        // yields false.
        DBNNode node = RuntimeUtils.getObjectAdapter(receiver, DBNNode.class);
        if (node == null) {
            return false;
        }
        return switch (property) {
            case PROP_CAN_REMOVE_USER_FILTERS -> node instanceof DBNDataSource dbnDataSource && UserDBSObjectFilterUtils.hasUserFilters(dbnDataSource.getDataSourceContainer());
            default -> false;
        };
    }
}
