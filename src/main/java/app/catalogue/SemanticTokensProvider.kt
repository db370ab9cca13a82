package app.catalogue

import com.altatix.client.response.SemanticTokensResponse
import com.altatix.languageserver.LanguageServerFailure
import com.altatix.languageserver.SemanticToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import java.nio.file.Files
import java.nio.file.Path

/**
 * The catalogue's [SemanticTokensService]: resolves the buffer to a project
 * file, looks up its language session, fetches full semantic tokens from the
 * session's executor, and encodes them into the LSP integer form. Each step
 * degrades to an empty result, so an unsupported language, a busy session, or a
 * server failure yields no tokens instead of an error.
 */
internal class SemanticTokensProvider(private val project: ProjectWorkspace) : SemanticTokensService {

    override suspend fun fullTokens(text: String): SemanticTokensResponse {
        val root = project.rootPath() ?: return EMPTY_RESPONSE
        // Leading slashes are stripped so resolve() treats the text as relative to the root;
        // "/src/a.kt" becomes "src/a.kt".
        val relativePath = text.trimStart('/')
        // Unnamed (untitled) or runtime-library buffers have no project file.
        if (relativePath.isBlank() || relativePath.startsWith("lib:")) return EMPTY_RESPONSE
        // normalize() collapses ".." segments so the root check below sees the real target, e.g.
        // "../x" lands outside the root.
        val file = root.resolve(relativePath).normalize()
        // Never reach outside the project root.
        if (!file.startsWith(root)) return EMPTY_RESPONSE
        val module = project.moduleFor(relativePath) ?: return EMPTY_RESPONSE
        // The path mapper runs on the IO dispatcher and can be interrupted on cancellation.
        val sessionRoot = runInterruptible(Dispatchers.IO) { resolveSessionRoot(module, root, file) }
        val session = project.sessionFor(module.languageKey(), sessionRoot) ?: return EMPTY_RESPONSE
        // Skip a session that is still busy.
        if (session.executor().readiness().value.busy) return EMPTY_RESPONSE
        val executor = session.executor()
        val tokenCapabilities = executor.capabilities().semanticTokens
        // A null capability set or a non-true full flag means no request is sent.
        if (tokenCapabilities?.full != true) return EMPTY_RESPONSE
        val uri = file.toUri().toString()
        // With no per-path server, the first configured id is used; first() throws if that map is
        // empty.
        val serverId = module.serverIdFor(relativePath) ?: module.serverIds().values.first()
        // Prefer the in-memory draft (unsaved edits) over the on-disk copy.
        val documentText = executor.openDocumentText(uri) ?: readFileAsync(file) ?: return EMPTY_RESPONSE
        return try {
            val context = executor.openDocument(uri, serverId, documentText)
            encode(executor.semanticTokens(context))
        } catch (failure: LanguageServerFailure) {
            EMPTY_RESPONSE
        }
    }

    private suspend fun readFileAsync(file: Path): String? = runInterruptible(Dispatchers.IO) { readSmallFile(file) }

    private fun readSmallFile(file: Path): String? {
        if (!Files.isRegularFile(file)) return null
        // A size that cannot be read counts as Long.MAX_VALUE, so the file is rejected.
        if ((runCatching { Files.size(file) }.getOrDefault(Long.MAX_VALUE)) > MAX_FILE_BYTES) return null
        // Read errors yield null, which the caller turns into an empty result.
        return runCatching { Files.readString(file) }.getOrNull()
    }

    private fun resolveSessionRoot(module: LanguageModule, root: Path, file: Path): Path = module.pathMapper().invoke(root, file)

    companion object {

        /** Shared empty result. */
        private val EMPTY_RESPONSE: SemanticTokensResponse = SemanticTokensResponse()

        /**
         * Encode executor [tokens] to the LSP integer form: a per-response legend of
         * the token type / modifier names actually used (modifiers capped to the
         * 32-bit bitset), and `[deltaLine, deltaStartChar, length, typeIndex, modifierSet]`
         * integers per token, each position relative to the token before it.
         */
        fun encode(tokens: List<SemanticToken>): SemanticTokensResponse {
            if (tokens.isEmpty()) return EMPTY_RESPONSE
            val typeIndex = LinkedHashMap<String, Int>() // 0-based, in order of first use
            val modifierIndex = LinkedHashMap<String, Int>()
            val data = ArrayList<Int>(tokens.size * LSP_TOKEN_STRIDE)
            var previousLine = 0
            var previousStart = 0
            for (token in tokens) {
                // Types "keyword", "variable", "keyword" get indices 0, 1, 0.
                val type = typeIndex.getOrPut(token.type) { typeIndex.size }
                var mask = 0
                for (modifier in token.modifiers) {
                    // Every modifier gets a legend entry, even past the limit where no bit is set.
                    val bit = modifierIndex.getOrPut(modifier) { modifierIndex.size }
                    // Overflow modifiers beyond the 32-bit limit collapse to "no bit".
                    if (bit < MAX_MODIFIERS) mask = mask or (1 shl bit)
                }
                // The executor reports absolute positions; LSP wants the line as a delta from the
                // previous token's, and the start as a delta from its start when on the same line.
                data.add(token.line - previousLine)
                data.add(if (token.line == previousLine) token.start - previousStart else token.start)
                previousLine = token.line
                previousStart = token.start
                data.add(token.length)
                data.add(type)
                data.add(mask)
            }
            return SemanticTokensResponse(typeIndex.keys.toList(), modifierIndex.keys.toList(), data)
        }

        private const val LSP_TOKEN_STRIDE = 5 // line, start, length, type, modifiers

        private const val MAX_MODIFIERS = 32

        // 512 KiB.
        private const val MAX_FILE_BYTES = 524288L
    }
}
