// Stand-in for the host platform's custom configuration of an auth provider (e.g. one identity provider).
package org.jkiss.dbeaver.model.security;

public class SMAuthProviderCustomConfiguration {

    private String id;
    private String displayName;
    private String description;

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }
}
