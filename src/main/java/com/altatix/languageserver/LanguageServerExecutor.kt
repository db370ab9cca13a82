package com.altatix.languageserver

import kotlinx.coroutines.flow.StateFlow

/** Sends a session's requests to its language server; the host's language-server layer implements it. */
interface LanguageServerExecutor {
    /** Whether the server is still starting or indexing. */
    fun readiness(): StateFlow<ServerReadiness>

    /** What the server said it can do. */
    fun capabilities(): ServerCapabilities

    /** The text of the document at [uri] when the session has it open, else null. */
    suspend fun openDocumentText(uri: String): String?

    /** Opens the document at [uri] with [text] on the server [serverId], or updates it. */
    suspend fun openDocument(uri: String, serverId: String, text: String): DocumentContext

    /** The full semantic tokens of an open document; throws [LanguageServerFailure]. */
    suspend fun semanticTokens(context: DocumentContext): List<SemanticToken>
}

data class ServerReadiness(val busy: Boolean)

data class ServerCapabilities(val semanticTokens: SemanticTokensCapability?)

data class SemanticTokensCapability(val full: Boolean?)

/** A document opened on a server. */
data class DocumentContext(val uri: String, val serverId: String)
