// Stand-in for the maker's connection settings of the Team server (DC) clients.
package com.renritor.remote.client.dc;

import com.renritor.model.auth.SMServerAPI;
import com.renritor.model.auth.SMSessionRemote;

import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.auth.SMCredentialsProvider;

public class DCClientConfiguration {

    public interface RefreshFunction {
        void refresh() throws DBException;
    }

    private final String apiUrl;
    private final SMCredentialsProvider credentialsProvider;
    private final SMServerAPI serverAPI;

    private DCClientConfiguration(Builder builder) {
        this.apiUrl = builder.apiUrl;
        this.credentialsProvider = builder.credentialsProvider;
        this.serverAPI = builder.serverAPI;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(SMSessionRemote session) {
        SMCredentialsProvider provider = session.getRemoteCredentialsProvider();
        return new Builder()
            .setApiUrl(session.getRemoteServiceURL())
            .setCredentialsProvider(provider)
            .setRefreshSMSessionFunction(provider == null ? null : provider::refreshSMSession)
            .setServerAPI(session.getServerApi());
    }

    public String getApiUrl() {
        return apiUrl;
    }

    @Nullable
    public SMCredentialsProvider getCredentialsProvider() {
        return credentialsProvider;
    }

    @Nullable
    public SMServerAPI getServerAPI() {
        return serverAPI;
    }

    public static class Builder {
        private String apiUrl;
        private SMCredentialsProvider credentialsProvider;
        private SMServerAPI serverAPI;

        public Builder from(DCClientConfiguration configuration) {
            this.apiUrl = configuration.apiUrl;
            this.credentialsProvider = configuration.credentialsProvider;
            this.serverAPI = configuration.serverAPI;
            return this;
        }

        public Builder setApiUrl(String apiUrl) {
            this.apiUrl = apiUrl;
            return this;
        }

        public Builder setCredentialsProvider(SMCredentialsProvider credentialsProvider) {
            this.credentialsProvider = credentialsProvider;
            return this;
        }

        // The clients refresh through the credentials provider.
        public Builder setRefreshSMSessionFunction(RefreshFunction refreshSMSessionFunction) {
            return this;
        }

        public Builder setServerAPI(SMServerAPI serverAPI) {
            this.serverAPI = serverAPI;
            return this;
        }

        public DCClientConfiguration build() {
            if (apiUrl == null) {
                throw new IllegalStateException("Server API URL is not set");
            }
            return new DCClientConfiguration(this);
        }
    }
}
