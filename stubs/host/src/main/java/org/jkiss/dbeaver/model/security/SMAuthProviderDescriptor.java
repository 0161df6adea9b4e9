// Stand-in for the host platform's description of an auth provider offered by the server.
package org.jkiss.dbeaver.model.security;

import org.jkiss.dbeaver.model.auth.AuthPropertyDescriptor;

import java.util.List;

public class SMAuthProviderDescriptor {

    private String id;
    private String label;
    private String description;
    private String icon;
    private List<SMAuthCredentialsProfile> credentialProfiles;
    private List<SMAuthProviderCustomConfiguration> customConfigurations;

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    public String getIcon() {
        return icon;
    }

    public List<SMAuthCredentialsProfile> getCredentialProfiles() {
        return credentialProfiles == null ? List.of() : credentialProfiles;
    }

    public List<SMAuthProviderCustomConfiguration> getCustomConfigurations() {
        return customConfigurations == null ? List.of() : customConfigurations;
    }

    public boolean hasUserParameters() {
        for (SMAuthCredentialsProfile profile : getCredentialProfiles()) {
            for (AuthPropertyDescriptor prop : profile.getCredentialParameters()) {
                if (prop.isUser()) {
                    return true;
                }
            }
        }
        return false;
    }
}
