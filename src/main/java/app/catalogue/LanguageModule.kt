package app.catalogue

import java.nio.file.Path

/** One language of the host's project model and the servers that serve it. */
interface LanguageModule {
    fun languageKey(): String

    /** Maps the workspace root and a file to the root of the session that serves the file. */
    fun pathMapper(): (Path, Path) -> Path

    /** The server for the file at [relativePath], or null to use the first of [serverIds]. */
    fun serverIdFor(relativePath: String): String?

    fun serverIds(): Map<String, String>
}
