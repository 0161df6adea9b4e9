// Stand-in for the maker's state of the sign-in prompt: the server's providers and the user's choice.
package com.renritor.model.auth;

import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.auth.SMSession;
import org.jkiss.dbeaver.model.security.SMAuthCredentialsProfile;
import org.jkiss.dbeaver.model.security.SMAuthProviderCustomConfiguration;
import org.jkiss.dbeaver.model.security.SMAuthProviderDescriptor;

import java.util.List;
import java.util.Map;

public class SMAuthPromptConfiguration {

    private final SMServerAPI apiInfo;
    private final List<SMAuthProviderDescriptor> providers;
    private String selectedProviderId;
    private String selectedProfileId;
    private String selectedConfigurationId;
    private Map<String, Object> authCredentials;
    private String authTitle;
    private SMSession mainSession;

    public SMAuthPromptConfiguration(
        SMServerAPI apiInfo,
        SMAuthProviderDescriptor[] providers,
        @Nullable String selectedProviderId,
        Map<String, Object> authCredentials
    ) {
        this.apiInfo = apiInfo;
        this.providers = providers == null ? List.of() : List.of(providers);
        this.selectedProviderId = selectedProviderId;
        this.authCredentials = authCredentials;
    }

    public SMServerAPI getApiInfo() {
        return apiInfo;
    }

    public List<SMAuthProviderDescriptor> getProviders() {
        return providers;
    }

    public String getSelectedProviderId() {
        return selectedProviderId;
    }

    public void setSelectedProviderId(String selectedProviderId) {
        this.selectedProviderId = selectedProviderId;
    }

    public String getSelectedProfileId() {
        return selectedProfileId;
    }

    public void setSelectedProfileId(String selectedProfileId) {
        this.selectedProfileId = selectedProfileId;
    }

    public String getSelectedConfigurationId() {
        return selectedConfigurationId;
    }

    public void setSelectedConfigurationId(String selectedConfigurationId) {
        this.selectedConfigurationId = selectedConfigurationId;
    }

    @Nullable
    public SMAuthProviderDescriptor getSelectedProvider() {
        for (SMAuthProviderDescriptor provider : providers) {
            if (provider.getId().equals(selectedProviderId)) {
                return provider;
            }
        }
        return null;
    }

    @Nullable
    public SMAuthCredentialsProfile getSelectedProfile() {
        SMAuthProviderDescriptor provider = getSelectedProvider();
        if (provider == null || provider.getCredentialProfiles().isEmpty()) {
            return null;
        }
        for (SMAuthCredentialsProfile profile : provider.getCredentialProfiles()) {
            if (profile.getId().equals(selectedProfileId)) {
                return profile;
            }
        }
        return provider.getCredentialProfiles().getFirst();
    }

    @Nullable
    public SMAuthProviderCustomConfiguration getSelectedCustomConfiguration() {
        SMAuthProviderDescriptor provider = getSelectedProvider();
        if (provider != null) {
            for (SMAuthProviderCustomConfiguration cc : provider.getCustomConfigurations()) {
                if (cc.getId().equals(selectedConfigurationId)) {
                    return cc;
                }
            }
        }
        return null;
    }

    public Map<String, Object> getAuthCredentials() {
        return authCredentials == null ? Map.of() : authCredentials;
    }

    public void setAuthCredentials(Map<String, Object> authCredentials) {
        this.authCredentials = authCredentials;
    }

    public String getAuthTitle() {
        return authTitle;
    }

    public void setAuthTitle(String authTitle) {
        this.authTitle = authTitle;
    }

    public SMSession getMainSession() {
        return mainSession;
    }

    public void setMainSession(SMSession mainSession) {
        this.mainSession = mainSession;
    }
}
