// Stand-in for the maker's registry of identity providers, read from extension point stubs.host.identityProviders.
package com.renritor.ee.runtime.auth;

import com.renritor.model.auth.SMApplicationIdentityProvider;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class IdentityProviderRegistry {

    private static final Log log = Log.getLog(IdentityProviderRegistry.class);
    public static final String EXTENSION_ID = "stubs.host.identityProviders";

    private static IdentityProviderRegistry instance;

    private final Map<String, SMApplicationIdentityProvider> providers = new LinkedHashMap<>();
    private String globalProviderId;

    public static synchronized IdentityProviderRegistry getInstance() {
        if (instance == null) {
            instance = new IdentityProviderRegistry(Platform.getExtensionRegistry());
        }
        return instance;
    }

    private IdentityProviderRegistry(IExtensionRegistry registry) {
        if (registry == null) {
            return;
        }
        for (IConfigurationElement element : registry.getConfigurationElementsFor(EXTENSION_ID)) {
            String id = element.getAttribute("id");
            try {
                providers.put(id, (SMApplicationIdentityProvider) element.createExecutableExtension("class"));
                if (Boolean.parseBoolean(element.getAttribute("global"))) {
                    globalProviderId = id;
                }
            } catch (CoreException e) {
                log.error("Cannot create identity provider " + id, e);
            }
        }
    }

    public SMApplicationIdentityProvider getGlobalIdentityProvider() throws DBException {
        SMApplicationIdentityProvider provider = globalProviderId == null ? null : providers.get(globalProviderId);
        if (provider == null) {
            throw new DBException("No global identity provider is registered");
        }
        return provider;
    }
}
