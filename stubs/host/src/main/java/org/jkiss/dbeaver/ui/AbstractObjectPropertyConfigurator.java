// Stand-in for the host platform's base of property configurators that know why the settings are edited.
package org.jkiss.dbeaver.ui;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.registry.configurator.DBPConnectionEditIntention;

public abstract class AbstractObjectPropertyConfigurator<OBJECT, SETTINGS> implements IObjectPropertyConfigurator<OBJECT, SETTINGS> {

    @NotNull
    private DBPConnectionEditIntention editIntention = DBPConnectionEditIntention.DEFAULT;

    @NotNull
    public DBPConnectionEditIntention getEditIntention() {
        return editIntention;
    }

    public void setEditIntention(@NotNull DBPConnectionEditIntention editIntention) {
        this.editIntention = editIntention;
    }
}
