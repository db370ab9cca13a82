// Stand-in for the host's project model and language-server layer: not part of the library. The
// host supplies the real ones; this one starts a language server over stdio with lsp4j so that the
// tests and the example can ask a real server (clangd) for semantic tokens.
package stubs

import app.catalogue.LanguageModule
import app.catalogue.ProjectWorkspace
import com.altatix.languageserver.DocumentContext
import com.altatix.languageserver.LanguageServerExecutor
import com.altatix.languageserver.LanguageServerFailure
import com.altatix.languageserver.LanguageSession
import com.altatix.languageserver.SemanticToken
import com.altatix.languageserver.SemanticTokensCapability
import com.altatix.languageserver.ServerCapabilities
import com.altatix.languageserver.ServerReadiness
import com.altatix.sourceparser.Language
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Future
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.future.await
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializedParams
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.SemanticTokensCapabilities
import org.eclipse.lsp4j.SemanticTokensClientCapabilitiesRequests
import org.eclipse.lsp4j.SemanticTokensLegend
import org.eclipse.lsp4j.SemanticTokensParams
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.TextDocumentClientCapabilities
import org.eclipse.lsp4j.TextDocumentContentChangeEvent
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.TextDocumentItem
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.eclipse.lsp4j.launch.LSPLauncher
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j.services.LanguageServer

/** One language: the file extensions it serves and the command that starts its server. */
class LspModule(private val key: String, val extensions: Set<String>, val command: List<String>) : LanguageModule {
    override fun languageKey(): String = key

    /** One session for the whole workspace. */
    override fun pathMapper(): (Path, Path) -> Path = { root, _ -> root }

    /**
     * Always null in this stub, so every file goes to the first of serverIds, here the single
     * entry keyed by the language key.
     */
    override fun serverIdFor(relativePath: String): String? = null

    override fun serverIds(): Map<String, String> = mapOf(key to command.first())
}

/** A workspace over [root] whose files are served by the first of [modules] with their extension. */
class LspProjectWorkspace(private val root: Path, private val modules: List<LspModule>) : ProjectWorkspace, AutoCloseable {
    private val sessions = ConcurrentHashMap<Pair<String, Path>, LspSession>()
    private val starting = Mutex()

    /**
     * Never null in this stub, although the interface allows null when no folder is open.
     */
    override fun rootPath(): Path = root

    override fun moduleFor(relativePath: String): LanguageModule? =
        modules.firstOrNull { relativePath.substringAfterLast('.', "") in it.extensions }

    override suspend fun sessionFor(languageKey: String, sessionRoot: Path): LanguageSession? {
        val module = modules.firstOrNull { it.languageKey() == languageKey } ?: return null
        return starting.withLock {
            sessions[languageKey to sessionRoot] ?: LspSession(module, sessionRoot).also {
                sessions[languageKey to sessionRoot] = it
                it.start()
            }
        }
    }

    /** Stops every server. */
    override fun close() {
        sessions.values.forEach { it.stop() }
        sessions.clear()
    }
}

private class LspSession(private val module: LspModule, private val root: Path) : LanguageSession, LanguageServerExecutor {
    private val process: Process = ProcessBuilder(module.command).directory(root.toFile())
        .redirectError(ProcessBuilder.Redirect.DISCARD).start()
    private val server: LanguageServer
    private val listening: Future<Void>
    private val readiness = MutableStateFlow(ServerReadiness(busy = true))
    private var capabilities = ServerCapabilities(null)
    private var legend = SemanticTokensLegend(emptyList(), emptyList())
    private val texts = ConcurrentHashMap<String, String>()
    private val versions = ConcurrentHashMap<String, Int>()
    private val threads = Executors.newCachedThreadPool { task -> Thread(task).apply { isDaemon = true } }

    init {
        val launcher = LSPLauncher.createClientLauncher(Client, process.inputStream, process.outputStream, threads, null)
        listening = launcher.startListening()
        server = launcher.remoteProxy
    }

    /** Initializes the server; the session stays busy until the server answered. */
    suspend fun start() {
        val params = InitializeParams().apply {
            rootUri = root.toUri().toString()
            capabilities = ClientCapabilities().apply {
                textDocument = TextDocumentClientCapabilities().apply {
                    semanticTokens = SemanticTokensCapabilities(
                        SemanticTokensClientCapabilitiesRequests(true), emptyList(), emptyList(), listOf("relative"),
                    )
                }
            }
        }
        val reply = request { server.initialize(params) }.capabilities
        val provider = reply.semanticTokensProvider
        if (provider != null) legend = provider.legend
        capabilities = ServerCapabilities(
            provider?.let { SemanticTokensCapability(it.full?.let { full -> full.isRight || full.left == true }) },
        )
        server.initialized(InitializedParams())
        // Busy turns false once initialize is answered and never turns back, so this stub never
        // reports a server that is indexing as busy, although the interface's readiness covers
        // indexing too.
        readiness.value = ServerReadiness(busy = false)
    }

    fun stop() {
        runCatching { server.shutdown().get() }
        runCatching { server.exit() }
        // Stopped before the server goes, so its closing stream is not reported as an error.
        listening.cancel(true)
        process.destroy()
        threads.shutdown()
    }

    override fun executor(): LanguageServerExecutor = this

    override fun readiness(): StateFlow<ServerReadiness> = readiness

    override fun capabilities(): ServerCapabilities = capabilities

    override suspend fun openDocumentText(uri: String): String? = texts[uri]

    override suspend fun openDocument(uri: String, serverId: String, text: String): DocumentContext {
        val version = versions.merge(uri, 1, Int::plus)!!
        if (version == 1) {
            server.textDocumentService.didOpen(DidOpenTextDocumentParams(TextDocumentItem(uri, languageIdOf(uri), version, text)))
        } else {
            server.textDocumentService.didChange(
                DidChangeTextDocumentParams(VersionedTextDocumentIdentifier(uri, version), listOf(TextDocumentContentChangeEvent(text))),
            )
        }
        texts[uri] = text
        return DocumentContext(uri, serverId)
    }

    /** Decodes the relative five-int form with the server's legend into absolute tokens. */
    override suspend fun semanticTokens(context: DocumentContext): List<SemanticToken> {
        val data = request { server.textDocumentService.semanticTokensFull(SemanticTokensParams(TextDocumentIdentifier(context.uri))) }
            ?.data.orEmpty()
        val tokens = ArrayList<SemanticToken>(data.size / 5)
        var line = 0
        var start = 0
        for (index in 0 until data.size / 5 * 5 step 5) {
            val deltaLine = data[index]
            line += deltaLine
            start = if (deltaLine == 0) start + data[index + 1] else data[index + 1]
            val modifiers = legend.tokenModifiers.filterIndexed { bit, _ -> data[index + 4] and (1 shl bit) != 0 }
            tokens += SemanticToken(line, start, data[index + 2], legend.tokenTypes.getOrElse(data[index + 3]) { "unknown" }, modifiers)
        }
        return tokens
    }

    /** The language id the server expects: the file's language, else the module's key. */
    private fun languageIdOf(uri: String): String = Language.fromFileName(uri) { "" }?.id ?: module.languageKey()

    private suspend fun <T> request(call: () -> CompletableFuture<T>): T =
        try {
            call().await()
        } catch (e: Exception) {
            throw LanguageServerFailure("${module.languageKey()} server: ${e.message}", e)
        }

    private object Client : LanguageClient {
        override fun telemetryEvent(`object`: Any?) {}

        override fun publishDiagnostics(diagnostics: PublishDiagnosticsParams?) {}

        override fun showMessage(messageParams: MessageParams?) {}

        override fun showMessageRequest(requestParams: ShowMessageRequestParams?): CompletableFuture<MessageActionItem> =
            CompletableFuture.completedFuture(null)

        override fun logMessage(message: MessageParams?) {}
    }
}
