// Stand-in for the maker's credentials that a session's extra sign-in fills in for a cloud provider.
package com.renritor.model.auth;

import java.util.LinkedHashMap;
import java.util.Map;

public class SMSessionAuthCredentials {

    private final Map<String, String> properties = new LinkedHashMap<>();

    public Map<String, String> getProperties() {
        return properties;
    }

    public String getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }
}
