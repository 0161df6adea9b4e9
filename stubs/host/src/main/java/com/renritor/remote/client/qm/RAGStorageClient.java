// Stand-in for the maker's client of the Team server's AI embedding storage.
package com.renritor.remote.client.qm;

import com.renritor.model.ai.rag.RAGEmbeddingStorage;
import com.renritor.remote.client.AbstractRemoteClient;
import com.renritor.remote.client.dc.DCClientConfiguration;

import org.jkiss.code.NotNull;

public class RAGStorageClient extends AbstractRemoteClient implements RAGEmbeddingStorage {

    private final DCClientConfiguration clientConfiguration;

    public RAGStorageClient(@NotNull DCClientConfiguration clientConfiguration) {
        super(clientConfiguration.getApiUrl(), clientConfiguration.getCredentialsProvider());
        this.clientConfiguration = clientConfiguration;
    }

    @NotNull
    public DCClientConfiguration getClientConfiguration() {
        return clientConfiguration;
    }
}
