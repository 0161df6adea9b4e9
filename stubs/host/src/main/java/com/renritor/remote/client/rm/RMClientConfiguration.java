// Stand-in for the maker's connection settings of the resource manager (RM) clients.
package com.renritor.remote.client.rm;

import com.renritor.model.auth.SMSessionRemote;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.auth.SMCredentialsProvider;

public class RMClientConfiguration {

    private final String apiUrl;
    private final SMCredentialsProvider credentialsProvider;

    public RMClientConfiguration(@NotNull String apiUrl, @Nullable SMCredentialsProvider credentialsProvider) {
        this.apiUrl = apiUrl;
        this.credentialsProvider = credentialsProvider;
    }

    @NotNull
    public static RMClientConfiguration of(@NotNull SMSessionRemote session) {
        return new RMClientConfiguration(session.getRemoteServiceURL(), session.getRemoteCredentialsProvider());
    }

    @NotNull
    public String getApiUrl() {
        return apiUrl;
    }

    @Nullable
    public SMCredentialsProvider getCredentialsProvider() {
        return credentialsProvider;
    }
}
