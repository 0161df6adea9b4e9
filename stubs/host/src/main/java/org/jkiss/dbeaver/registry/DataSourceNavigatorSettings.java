// Stand-in for the host platform's navigator settings of a connection; names the object settings that shape the navigator.
package org.jkiss.dbeaver.registry;

import java.util.Set;

public class DataSourceNavigatorSettings {

    public static final String SETTING_USER_FILTERS = "navigator.user.filters";

    public static final Set<String> NAVIGATOR_SETTINGS = Set.of(SETTING_USER_FILTERS);
}
