/*
 * Adapts a remote desktop workspace to RAG embedding storage by building a storage client from
 * that workspace's QM client configuration. Any other adaptable object yields null, and
 * RAGEmbeddingStorage is the only adapter type it advertises.
 */
package com.renritor.team.ai.rag;

import com.renritor.model.ai.rag.RAGEmbeddingStorage;
import com.renritor.remote.client.qm.RAGStorageClient;
import com.renritor.remote.workspace.DesktopWorkspaceRemote;

import org.eclipse.core.runtime.IAdapterFactory;

public class RAGEmbeddingStorageTDAdapterFactory implements IAdapterFactory {
    @Override
    public <T> T getAdapter(Object o, Class<T> aClass) {
        if (o instanceof DesktopWorkspaceRemote dwr) {
            // Storage client backed by the workspace QM client configuration
            return aClass.cast(new RAGStorageClient(dwr.getQmClientConfiguration()));
        }
        return null;
    }

    @Override
    public Class<?>[] getAdapterList() {
        return new Class[] { RAGEmbeddingStorage.class };
    }
}
