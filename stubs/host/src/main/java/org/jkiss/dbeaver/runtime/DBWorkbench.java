// Stand-in for the host platform's entry point to the running platform, its UI and its services.
package org.jkiss.dbeaver.runtime;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.app.DBPPlatform;
import org.jkiss.dbeaver.runtime.ui.DBPPlatformUI;
import org.jkiss.dbeaver.ui.app.standalone.DesktopUI;

public class DBWorkbench {

    private static final Log log = Log.getLog(DBWorkbench.class);
    private static final String SERVICES_POINT = "stubs.host.services";

    private static volatile DBPPlatform platform;
    private static final DBPPlatformUI platformUI = new DesktopUI();
    private static final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    @NotNull
    public static DBPPlatform getPlatform() {
        DBPPlatform current = platform;
        if (current == null) {
            throw new IllegalStateException("The platform is not started");
        }
        return current;
    }

    public static void setPlatform(@Nullable DBPPlatform newPlatform) {
        platform = newPlatform;
        services.clear();
    }

    @NotNull
    public static DBPPlatformUI getPlatformUI() {
        return platformUI;
    }

    public static boolean isDistributed() {
        DBPPlatform current = platform;
        return current != null && current.getApplication().isDistributed();
    }

    @Nullable
    public static <T> T getService(@NotNull Class<T> serviceType) {
        Object service = services.get(serviceType);
        if (service == null) {
            service = createService(serviceType);
            if (service == null) {
                return null;
            }
            Object existing = services.putIfAbsent(serviceType, service);
            service = existing != null ? existing : service;
        }
        return serviceType.cast(service);
    }

    @Nullable
    private static Object createService(Class<?> serviceType) {
        IExtensionRegistry registry = Platform.getExtensionRegistry();
        if (registry == null) {
            return null;
        }
        IConfigurationElement found = null;
        for (IConfigurationElement element : registry.getConfigurationElementsFor(SERVICES_POINT)) {
            if (serviceType.getName().equals(element.getAttribute("name"))
                && (found == null || !"stubs.host".equals(element.getContributor().getName()))) {
                // A contribution from another bundle replaces the host's own one.
                found = element;
            }
        }
        if (found == null) {
            return null;
        }
        try {
            return found.createExecutableExtension("class");
        } catch (CoreException e) {
            log.error("Error creating service " + serviceType.getName(), e);
            return null;
        }
    }
}
