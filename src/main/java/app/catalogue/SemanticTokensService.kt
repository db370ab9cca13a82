package app.catalogue

import com.altatix.client.response.SemanticTokensResponse

/**
 * Computes a full semantic tokens result for a buffer, encoded into the LSP
 * integer form.
 */
fun interface SemanticTokensService {

    suspend fun fullTokens(text: String): SemanticTokensResponse

    companion object {

        /** A service that always returns an empty result. */
        private val EMPTY: SemanticTokensService = EmptySemanticTokensService

        private object EmptySemanticTokensService : SemanticTokensService {
            /**
             * Ignores the text and builds a new default response on each call.
             */
            override suspend fun fullTokens(text: String): SemanticTokensResponse = SemanticTokensResponse()
        }
    }
}
