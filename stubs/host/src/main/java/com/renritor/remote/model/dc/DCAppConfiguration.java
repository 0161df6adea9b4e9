// Stand-in for the maker's application configuration that the Team server gives its clients.
package com.renritor.remote.model.dc;

import java.util.Map;

public class DCAppConfiguration {

    private String defaultTeamId;
    private Map<String, Object> productConfiguration;

    public String getDefaultTeamId() {
        return defaultTeamId;
    }

    public Map<String, Object> getProductConfiguration() {
        return productConfiguration == null ? Map.of() : productConfiguration;
    }
}
