package app.catalogue

import com.altatix.languageserver.LanguageSession
import java.nio.file.Path

/** The host's project model: its root, its language modules and their language-server sessions. */
interface ProjectWorkspace {
    /** The workspace root, or null when no folder is open. */
    fun rootPath(): Path?

    /** The module that owns the file at [relativePath], or null. */
    fun moduleFor(relativePath: String): LanguageModule?

    /** The session of [languageKey] for [sessionRoot], started when needed; null when none can run. */
    suspend fun sessionFor(languageKey: String, sessionRoot: Path): LanguageSession?
}
