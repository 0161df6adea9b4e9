// Stand-in for the host platform's reference to an auth provider configuration.
package org.jkiss.dbeaver.model.auth;

import java.util.Objects;

public class SMAuthConfigurationReference {

    private String authProviderId;
    private String authProviderConfigurationId;

    public SMAuthConfigurationReference(String authProviderId, String authProviderConfigurationId) {
        this.authProviderId = authProviderId;
        this.authProviderConfigurationId = authProviderConfigurationId;
    }

    public String getAuthProviderId() {
        return authProviderId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SMAuthConfigurationReference r
            && Objects.equals(authProviderId, r.authProviderId)
            && Objects.equals(authProviderConfigurationId, r.authProviderConfigurationId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(authProviderId, authProviderConfigurationId);
    }

    @Override
    public String toString() {
        return authProviderConfigurationId == null ? authProviderId : authProviderId + "/" + authProviderConfigurationId;
    }
}
