// Stand-in for the maker's registry of cloud providers, by auth context type.
package com.renritor.cloud.registry;

import org.jkiss.code.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CloudProviderRegistry {

    private static final CloudProviderRegistry INSTANCE = new CloudProviderRegistry();

    private final Map<String, CPCloudSessionProvider> sessionProviders = new ConcurrentHashMap<>();

    public static CloudProviderRegistry getInstance() {
        return INSTANCE;
    }

    public void registerSessionProvider(String authContextType, CPCloudSessionProvider provider) {
        sessionProviders.put(authContextType, provider);
    }

    @Nullable
    public CPCloudSessionProvider getSessionProvider(String authContextType) {
        return sessionProviders.get(authContextType);
    }
}
