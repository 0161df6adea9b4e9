// Stand-in for the maker's configuration of the signed-in user, as the Team server gives it.
package com.renritor.remote.model.dc;

import java.util.Map;

public class DCUserConfiguration {

    private Map<String, Object> userMetaParameters;
    private Map<String, Object> serverParameters;

    public Map<String, Object> getUserMetaParameters() {
        return userMetaParameters == null ? Map.of() : userMetaParameters;
    }

    public Object getServerParameter(String name) {
        return serverParameters == null ? null : serverParameters.get(name);
    }
}
