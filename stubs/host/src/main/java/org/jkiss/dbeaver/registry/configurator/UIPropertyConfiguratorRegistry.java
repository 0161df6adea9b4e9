// Stand-in for the host platform's registry of property configurators, read from the stubs.host.propertyConfigurators extension point.
package org.jkiss.dbeaver.registry.configurator;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;

public class UIPropertyConfiguratorRegistry {

    /**
     * This stub reads configurators from its own extension point id rather than the host's
     * property configurator point, so only contributions declared under this id are found.
     */
    private static final String EXTENSION_POINT = "stubs.host.propertyConfigurators";
    private static UIPropertyConfiguratorRegistry instance;

    private final List<UIPropertyConfiguratorDescriptor> descriptors = new ArrayList<>();

    @NotNull
    public static synchronized UIPropertyConfiguratorRegistry getInstance() {
        if (instance == null) {
            instance = new UIPropertyConfiguratorRegistry(Platform.getExtensionRegistry());
        }
        return instance;
    }

    private UIPropertyConfiguratorRegistry(@Nullable IExtensionRegistry registry) {
        if (registry != null) {
            for (IConfigurationElement element : registry.getConfigurationElementsFor(EXTENSION_POINT)) {
                descriptors.add(new UIPropertyConfiguratorDescriptor(element));
            }
        }
    }

    @Nullable
    public UIPropertyConfiguratorDescriptor getDescriptor(@NotNull String targetClassName) {
        return descriptors.stream().filter(d -> targetClassName.equals(d.getTargetClassName())).findFirst().orElse(null);
    }

    @NotNull
    public List<UIPropertyConfiguratorDescriptor> getDescriptors(@NotNull String targetClassName) {
        return descriptors.stream().filter(d -> targetClassName.equals(d.getTargetClassName())).toList();
    }
}
