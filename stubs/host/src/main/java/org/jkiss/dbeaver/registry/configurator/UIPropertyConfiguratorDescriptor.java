// Stand-in for the host platform's registration of a property configurator for a target class.
package org.jkiss.dbeaver.registry.configurator;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;

public class UIPropertyConfiguratorDescriptor {

    private final IConfigurationElement config;

    UIPropertyConfiguratorDescriptor(@NotNull IConfigurationElement config) {
        this.config = config;
    }

    @NotNull
    public String getTargetClassName() {
        return config.getAttribute("target");
    }

    @SuppressWarnings("unchecked")
    @NotNull
    public <T> T createConfigurator() throws DBException {
        try {
            return (T) config.createExecutableExtension("class");
        } catch (CoreException e) {
            throw new DBException("Can't create configurator " + config.getAttribute("class"), e);
        }
    }
}
