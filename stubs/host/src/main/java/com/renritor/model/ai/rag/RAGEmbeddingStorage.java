// Stand-in for the maker's storage of AI embeddings.
package com.renritor.model.ai.rag;

public interface RAGEmbeddingStorage {
}
