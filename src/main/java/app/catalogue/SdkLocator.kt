/*
 * Finds the Swift files that describe a module. It looks first for one .swiftinterface file in a
 * .swiftmodule directory under the primary roots. If none is found, it returns up to 400 .swift
 * sources under Sources/<module> of the first fallback subdirectory that has that folder.
 * createSearchFunction reads both root lists once, so the returned function never sees later
 * changes from the suppliers. The blocking scans run on the IO dispatcher through
 * runInterruptible, so cancelling the caller interrupts them. The companion builds the candidate
 * roots: it turns developer directories from the environment and fixed locations into deduplicated
 * SDK directories.
 */
package app.catalogue

import java.io.IOException
import java.io.UncheckedIOException
import java.nio.file.DirectoryStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.stream.Stream
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.name
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Locates Swift interface or source files for a module within SDK and fallback roots.
 */
class SdkLocator(
    private val primaryRoots: suspend () -> List<Path>,
    private val fallbackRoots: suspend () -> List<Path>,
) {
    /**
     * Returns a function that finds Swift interface or source files for a given module name.
     */
    suspend fun createSearchFunction(): (suspend (moduleName: String) -> List<Path>) {
        // Roots are resolved here, once for each created function, not once for each lookup.
        val primaries = primaryRoots()
        val fallbacks = fallbackRoots()
        // The label lets the early return leave only the lookup lambda, not createSearchFunction.
        return lambda@{ moduleName ->
            if (!hasOnlyIdentChars(moduleName)) {
                // Only plain identifiers are looked up.
                return@lambda emptyList()
            }

            runInterruptible(Dispatchers.IO) {
                searchSdkDirs(primaries, fallbacks, moduleName)
            }
        }
    }

    /**
     * Rejects empty names and any name with dots, slashes or other punctuation, so a name such as
     * "../Foo" never reaches the path building below; isLetterOrDigit also accepts non-ASCII
     * letters and digits.
     */
    private fun hasOnlyIdentChars(candidate: String): Boolean =
        candidate.isNotEmpty() && candidate.all { it.isLetterOrDigit() || it == '_' }

    private fun searchSdkDirs(
        primaries: List<Path>,
        fallbacks: List<Path>,
        moduleName: String,
    ): List<Path> {
        // Order decides the result: roots go in list order, and within a root the usr/lib/swift
        // pattern is tried before the framework pattern; the first interface found is returned
        // alone.
        val fromPrimary = primaries.firstNotNullOfOrNull { primary ->
            searchPatterns.firstNotNullOfOrNull { pattern ->
                val dir = primary.resolve(pattern.replace("<Module>", moduleName))
                dir.findSwiftInterface()
            }
        }
        if (fromPrimary != null) return listOf(fromPrimary)

        // Sorted subdirectories of every fallback root are joined. The first one whose
        // Sources/<module> is a directory wins, even if it holds no .swift files, which gives an
        // empty result.
        val fallbackDirs = fallbacks.flatMap { it.listSubdirectories() }
        return fallbackDirs
            .map { it.resolve("Sources").resolve(moduleName) }
            .firstOrNull { it.isDirectory() }
            ?.findSwiftFiles()
            .orEmpty()
    }

    private fun Path.findSwiftInterface(): Path? =
        try {
            if (!isDirectory()) {
                null
            } else {
                // A false key sorts before true, so "arm64-apple-macos.swiftinterface" beats
                // "arm64-apple-ios-macabi.swiftinterface" whatever their name order.
                Files.newDirectoryStream(this).use { stream: DirectoryStream<Path> ->
                    stream
                        .filter {
                            val name = it.name
                            // A name such as "Foo.private.swiftinterface" also ends with
                            // ".swiftinterface", so it needs this second check.
                            name.endsWith(".swiftinterface") && !name.endsWith(".private.swiftinterface")
                        }
                        // Non-macabi interfaces first, then by file name.
                        .minWithOrNull(compareBy<Path> { it.name.contains("macabi") }
                            .thenBy { it.name })
                }
            }
        } catch (e: IOException) {
            null
        }

    private fun Path.listSubdirectories(): List<Path> =
        try {
            if (!isDirectory()) {
                emptyList()
            } else {
                // filter and sortedBy build a List before use closes the stream, so the result
                // stays valid after closing.
                Files.newDirectoryStream(this).use { stream: DirectoryStream<Path> ->
                    stream
                        .filter { it.isDirectory() }
                        .sortedBy { it.name }
                }
            }
        } catch (e: IOException) {
            emptyList()
        }

    private fun Path.findSwiftFiles(): List<Path> =
        try {
            // The walk includes the start directory and does not follow symlinks. Paths are sorted
            // by natural Path order before the 400 cap, so the cap keeps the first 400 in that
            // order.
            Files.walk(this).use { stream: Stream<Path> ->
                stream
                    .filter { it.name.endsWith(".swift") && it.isRegularFile() }
                    .sorted()
                    .limit(400)
                    .toList()
            }
        } catch (e: IOException) {
            emptyList()
        } catch (e: UncheckedIOException) {
            // The walk reports an unreadable subdirectory only while the stream is read.
            emptyList()
        }

    companion object {
        /**
         * For module Foo, the first pattern becomes usr/lib/swift/Foo.swiftmodule.
         */
        private val searchPatterns =
            listOf(
                "usr/lib/swift/<Module>.swiftmodule",
                "System/Library/Frameworks/<Module>.framework/Modules/<Module>.swiftmodule",
            )

        /**
         * Returns SDK directories for each developer directory, MacOSX SDKs first.
         */
        fun collectSdks(directories: List<Path>): List<Path> {
            val sdks =
                directories.flatMap { dir ->
                    val platformsDir = dir.resolve("Platforms")
                    val fromPlatforms =
                        listDirsEndingWith(platformsDir, ".platform")
                            .flatMap { platform ->
                                listDirsEndingWith(platform.resolve("Developer/SDKs"), ".sdk")
                            }
                    val sdksDir = dir.resolve("SDKs")
                    fromPlatforms + listDirsEndingWith(sdksDir, ".sdk")
                }

            // distinctBy keeps the first entry for each real path, which merges symlinked
            // duplicates. The stable sort then moves MacOSX SDKs first and keeps the order of the
            // rest.
            return sdks
                .distinctBy { it.safeRealPath() }
                .sortedWith(compareBy { !it.name.startsWith("MacOSX") })
        }

        /**
         * Returns developer directories to search for SDKs.
         */
        fun getDeveloperDirs(environment: Map<String, String>): List<Path> =
            listOfNotNull(
                environment["DEVELOPER_DIR"]?.takeIf { it.isNotBlank() }?.let { Path.of(it) },
                // Xcode.app/.../Developer
                Path.of("/Applications/Xcode.app/Contents/Developer"),
                // Command Line Tools
                Path.of("/Library/Developer/CommandLineTools"),
            ).distinct()

        private fun listDirsEndingWith(dir: Path, suffix: String): List<Path> =
            try {
                if (!dir.isDirectory()) {
                    emptyList()
                } else {
                    Files.newDirectoryStream(dir).use { stream: DirectoryStream<Path> ->
                        stream
                            .filter { it.name.endsWith(suffix) && it.isDirectory() }
                            .sortedBy { it.name }
                    }
                }
            } catch (e: IOException) {
                emptyList()
            }

        /**
         * If toRealPath fails, for example on a broken symlink, the unresolved path is used as the
         * dedup key.
         */
        private fun Path.safeRealPath(): Path = runCatching { this.toRealPath() }.getOrDefault(this)
    }
}
