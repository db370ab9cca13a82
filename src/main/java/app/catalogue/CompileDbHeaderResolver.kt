/*
 * Collects C/C++ include and framework directories from several sources and resolves an include
 * string to an existing header file against them. The companion builders (SDK roots, compilation
 * databases, vcpkg installs, Bazel and CMake output trees) each return only directories that exist
 * when they run, de-duplicated in first-seen order. The instance only wraps a provider, so a
 * caller loads a HeaderPaths with loadHeaderPaths and then passes it to resolveHeader for each
 * lookup. Most I/O and parse errors end in empty or null results rather than exceptions.
 */
package app.catalogue

import com.altatix.highlighter.c.HeaderPaths
import com.altatix.sourceparser.Language
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import tools.jackson.core.JacksonException
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper

/**
 * Resolves C/C++ include targets against include and framework directories.
 *
 * Header paths can be collected from SDK roots, compilation database files, vcpkg installs and
 * Bazel and CMake dependency directories.
 */
class CompileDbHeaderResolver(private val headerProvider: suspend () -> HeaderPaths) {
    /**
     * Calls the provider each time and keeps nothing, so reusing the returned HeaderPaths across
     * many resolveHeader calls avoids repeating the provider's work.
     */
    suspend fun loadHeaderPaths(): HeaderPaths = headerProvider()

    /**
     * Tries three places in a fixed order and returns the first regular file found: the including
     * file's own directory, then each include root in list order, then framework bundles. Returns
     * null for a blank include or when nothing matches.
     */
    fun resolveHeader(
        headers: HeaderPaths,
        includePath: String,
        sourcePath: Path? = null,
    ): Path? {
        // Only surrounding whitespace is removed; ".." segments in the include survive until
        // normalize() collapses them in each candidate.
        val raw = includePath.trim()
        if (raw.isEmpty()) return null

        if (sourcePath != null) {
            // A sourcePath with no parent, such as a bare file name, skips this step.
            val q = sourcePath.parent?.resolve(raw)?.normalize()
            if (q != null && q.isRegularFile()) {
                return q
            }
        }

        // Search the include directories in order
        for (includeRoot in headers.includes) {
            val candidate = includeRoot.resolve(raw).normalize()
            if (candidate.isRegularFile()) {
                return candidate
            }
        }

        // Only the first slash splits, so "A/B/c.h" gives framework "A" and header "B/c.h"; a
        // leading slash gives slash == 0 and no framework lookup in this branch.
        val slash = raw.indexOf('/')
        if (slash > 0) {
            val framework = raw.substring(0, slash)
            val header = raw.substring(slash + 1)
            // The framework part must be letters, digits or underscores, so "my-lib/x.h" is never
            // tried as a framework. For example, "Foundation/NSString.h" becomes
            // <root>/Foundation.framework/Headers/NSString.h.
            if (isIdentifier(framework) && header.isNotEmpty()) {
                for (frameworkRoot in headers.frameworks) {
                    val candidate = frameworkRoot.resolve("$framework.framework/Headers/$header").normalize()
                    if (candidate.isRegularFile()) {
                        return candidate
                    }
                }
            }
        } else if (!raw.contains('.') && isIdentifier(raw)) {
            for (frameworkRoot in headers.frameworks) {
                // A bare name like "Cocoa" maps to the umbrella header
                // Cocoa.framework/Headers/Cocoa.h; any name with a dot, such as "stdio.h", skips
                // this lookup.
                val candidate = frameworkRoot.resolve("$raw.framework/Headers/$raw.h").normalize()
                if (candidate.isRegularFile()) {
                    return candidate
                }
            }
        }

        return null
    }

    companion object {
        /**
         * 16 MiB; readJsonTree returns null for any larger file instead of reading it.
         */
        private const val MAX_JSON_FILE_BYTES = 16 * 1024 * 1024

        private val jsonMapper = JsonMapper()

        /**
         * Used when no platformIncludes are passed; each entry is kept only if it exists as a
         * directory.
         */
        private val defaultIncludes = listOf(
            Path.of("/opt/homebrew/include"),
            Path.of("/usr/local/include"),
        )

        private val includeFlags = setOf("-I", "-isystem", "-iquote")
        private val frameworkFlags = setOf("-F", "-iframework")
        private val bazelOutputDirs = setOf("bazel-bin", "bazel-out", "bazel-testlogs")

        /**
         * Only a substring pre-filter on raw command strings; a match just means the command is
         * worth parsing, and collectIncludeFlags makes the real decision.
         */
        private val allIncludeFlags = listOf("-I", "-isystem", "-iquote", "-F", "-iframework")

        /**
         * Insertion order is the search order later used by resolveHeader: each home's libc++
         * headers then its usr/include, then the newest libc++ under sdkPath, then sdkPath, then
         * the platform defaults. The linked sets drop repeats but keep the first position.
         */
        fun buildHeaderPaths(
            homes: List<Path>,
            sdkPath: Path = Path.of("/usr/include"),
            platformIncludes: List<Path> = defaultIncludes,
        ): HeaderPaths {
            val includes = mutableSetOf<Path>()
            val frameworks = mutableSetOf<Path>()

            // SDK roots: libc++ headers, system headers and frameworks
            for (homeDir in homes) {
                homeDir.resolve("usr/include/c++/v1").takeIf { Files.isDirectory(it) }?.let { includes += it }
                homeDir.resolve("usr/include").takeIf { Files.isDirectory(it) }?.let { includes += it }
                homeDir.resolve("System/Library/Frameworks").takeIf { Files.isDirectory(it) }?.let { frameworks += it }
            }

            // Pick the highest-numbered libc++ version directory under <sdkPath>/c++
            if (sdkPath.isDirectory()) {
                val libcxxRoot = sdkPath.resolve("c++")
                // For example, subdirectories "11" and "14.0.1" under sdkPath/c++ give keys 11 and
                // 14, so "14.0.1" is chosen.
                findLatestVersionDir(libcxxRoot)?.let { includes += it }
                includes += sdkPath
            }

            // Platform defaults
            for (platformDir in platformIncludes) {
                if (platformDir.isDirectory()) {
                    includes += platformDir
                }
            }

            return HeaderPaths(includes = includes.toList(), frameworks = frameworks.toList())
        }

        /**
         * Each file must hold a top-level JSON array; other files and unreadable files are
         * skipped. For each entry, an "arguments" array wins over a "command" string, non-string
         * array items are dropped, and relative flag values resolve against the entry's
         * "directory".
         */
        fun fromCompileCommands(compileCommands: List<Path>): HeaderPaths {
            val includes = mutableSetOf<Path>()
            val frameworks = mutableSetOf<Path>()
            // Keyed by the exact command text and local to this call, so repeated identical
            // commands are parsed once.
            val argumentCache = HashMap<String, List<String>>()

            for (file in compileCommands) {
                val tree = readJsonTree(file) ?: continue
                if (tree.isArray.not()) {
                    continue
                }
                for (entry in tree) {
                    val baseDir = entry.get("directory")
                        ?.takeIf { it.isString }
                        ?.asString()
                        ?.takeIf { it.isNotBlank() }
                        ?.let(Path::of)
                    val arguments = when {
                        entry.get("arguments")?.isArray == true -> {
                            val argsNode = entry.get("arguments")
                            buildList(argsNode.size()) {
                                for (index in 0 until argsNode.size()) {
                                    val element = argsNode.get(index)
                                    if (element?.isString == true) {
                                        add(element.asString())
                                    }
                                }
                            }
                        }
                        else -> {
                            // Entries with no usable command or no flag substring are skipped
                            // without parsing; continue moves on to the next entry.
                            val rawCommand = entry.get("command")
                                ?.takeIf { it.isString }
                                ?.asString()
                                ?.takeIf { it.isNotBlank() }
                                ?.takeIf { command ->
                                    allIncludeFlags.any { flag -> flag in command }
                                }
                                ?: continue
                            // Parse each distinct command string only once.
                            argumentCache.getOrPut(rawCommand) { parseBashCommand(rawCommand) }
                        }
                    }
                    collectIncludeFlags(arguments, baseDir, includes, frameworks)
                }
            }

            return HeaderPaths(includes = includes.toList(), frameworks = frameworks.toList())
        }

        /**
         * Returns <triplet>/include for each subdirectory of vcpkg_installed that has one, except
         * a subdirectory named "vcpkg". The result is sorted by path text, and a listing error
         * gives an empty list.
         */
        fun findVcpkgIncludes(workspace: Path): List<Path> {
            val installedRoot = workspace.resolve("vcpkg_installed")
            if (installedRoot.isDirectory().not()) {
                return emptyList()
            }

            return try {
                Files.newDirectoryStream(installedRoot).use { stream ->
                    stream
                        .filter { it.fileName.toString() != "vcpkg" && it.resolve("include").isDirectory() }
                        .map { it.resolve("include") }
                        .sortedBy { it.toString() }
                }
            } catch (e: IOException) {
                emptyList()
            }
        }

        fun findBazelAndCmakeIncludes(workspace: Path): List<Path> {
            val includes = mutableSetOf<Path>()

            workspace.listSubdirectories().forEach { dir ->
                // CMake builds: {output}/CMakeCache.txt -> {output}/_deps/*-src/include/
                if (dir.resolve("CMakeCache.txt").isRegularFile()) {
                    dir.resolve("_deps").listSubdirectories()
                        .filter { it.fileName.toString().endsWith("-src") }
                        .forEach { srcDir ->
                            srcDir.resolve("include").takeIf { Files.isDirectory(it) }?.let { includes += it }
                            includes += srcDir
                        }
                }

                // Bazel: workspace/bazel-<name>/external/<repo>/include/
                val dirName = dir.fileName.toString()
                // The three output links are excluded by exact name, and repositories whose names
                // start with "_" or "bazel_tools" are filtered out below.
                if (dirName.startsWith("bazel-") && dirName !in bazelOutputDirs && dir.resolve("external").isDirectory()) {
                    dir.resolve("external").listSubdirectories()
                        .filterNot { repo -> repo.fileName.toString().let { it.startsWith("_") || it.startsWith("bazel_tools") } }
                        .forEach { repoDir ->
                            repoDir.resolve("include").takeIf { Files.isDirectory(it) }?.let { includes += it }
                            includes += repoDir
                        }
                }
            }

            return includes.toList()
        }

        /**
         * Takes the first node of type "command" from the Bash parse tree and turns its children
         * into argument strings. Leading assignments such as CC=clang are dropped, and so are
         * children that shellWordText cannot map. Any exception gives an empty list.
         */
        fun parseBashCommand(raw: String): List<String> {
            return runCatching {
                val tree = BashParser.parse(Language.BASH.id, raw)
                val command = tree.root()
                    .nodes()
                    .firstOrNull { it.type() == "command" }
                    ?: return emptyList()

                command.children()
                    .filterNot { it.type() == "variable_assignment" }
                    .mapNotNull { shellWordText(tree, it) }
            }.getOrDefault(emptyList())
        }

        /**
         * Turns one shell word into its argument text. For example, 'a b' becomes a b, and "x\"y"
         * becomes x"y. A word foo\ bar becomes foo bar. A concatenation like -I"/a b" joins its
         * parts into -I/a b. Unknown node types give null.
         */
        private fun shellWordText(tree: BashSyntaxTree, node: BashSyntaxNode): String? {
            return when (node.type()) {
                "raw_string" -> tree.text(node).removeSurrounding("'")
                "string" -> tree.text(node)
                    .removeSurrounding("\"")
                    .replace("\\\"", "\"")
                    .replace("\\\\", "\\")
                "concatenation" -> node.children().mapNotNull { shellWordText(tree, it) }.joinToString("")
                "word" -> tree.text(node).replace("\\ ", " ")
                "command_name" -> node.children().firstOrNull()?.let { shellWordText(tree, it) } ?: tree.text(node)
                else -> null
            }
        }

        /**
         * Sorted by path text so the order of the results does not depend on the directory stream.
         * A non-directory or an I/O error gives an empty list.
         */
        private fun Path.listSubdirectories(): List<Path> {
            return try {
                if (isDirectory()) {
                    Files.newDirectoryStream(this).use { stream ->
                        stream.filter { Files.isDirectory(it) }.sortedBy { it.toString() }
                    }
                } else {
                    emptyList()
                }
            } catch (e: IOException) {
                emptyList()
            }
        }

        /**
         * Accepts both split forms ("-I", "inc") and joined forms ("-Iinc"). For ["-I", "inc",
         * "-Fsdk"], index 0 consumes "inc" as an include directory and index 2 adds "sdk" to
         * frameworks. A split flag in last position fails the size check and also fails the joined
         * checks, so it is ignored.
         */
        private fun collectIncludeFlags(
            arguments: List<String>,
            baseDir: Path?,
            includes: MutableSet<Path>,
            frameworks: MutableSet<Path>,
        ) {
            var index = 0
            while (index < arguments.size) {
                val arg = arguments[index]
                when {
                    arg in includeFlags && index + 1 < arguments.size -> {
                        index++
                        resolveIncludeDir(baseDir, arguments[index])?.let { includes += it }
                    }
                    arg in frameworkFlags && index + 1 < arguments.size -> {
                        index++
                        resolveIncludeDir(baseDir, arguments[index])?.let { frameworks += it }
                    }
                    arg.startsWith("-I") && arg.length > 2 -> resolveIncludeDir(baseDir, arg.substring(2))?.let { includes += it }
                    // 8, 7 and 11 are the lengths of "-isystem", "-iquote" and "-iframework", so
                    // the flag alone never counts as a joined value.
                    arg.startsWith("-isystem") && arg.length > 8 -> resolveIncludeDir(baseDir, arg.substring(8))?.let { includes += it }
                    arg.startsWith("-iquote") && arg.length > 7 -> resolveIncludeDir(baseDir, arg.substring(7))?.let { includes += it }
                    arg.startsWith("-F") && arg.length > 2 -> resolveIncludeDir(baseDir, arg.substring(2))?.let { frameworks += it }
                    arg.startsWith("-iframework") && arg.length > 11 -> resolveIncludeDir(baseDir, arg.substring(11))?.let { frameworks += it }
                }
                index++
            }
        }

        /**
         * Absolute values, and all values when baseDir is null, are only normalized. A relative
         * value with no baseDir is therefore checked against the process working directory.
         * Returns the path only if it is an existing directory.
         */
        private fun resolveIncludeDir(baseDir: Path?, value: String): Path? {
            if (value.isBlank()) {
                return null
            }
            val resolved = try {
                val parsed = Path.of(value)
                if (parsed.isAbsolute || baseDir == null) parsed.normalize() else baseDir.resolve(parsed).normalize()
            } catch (e: IllegalArgumentException) {
                // Path.of signals malformed text with InvalidPathException, a subclass of
                // IllegalArgumentException, so the value is skipped.
                return null
            }
            return resolved.takeIf { Files.isDirectory(it) }
        }

        /**
         * Returns null for a missing or oversized file and for read or JSON parse errors, so one
         * bad database does not stop the others.
         */
        private fun readJsonTree(target: Path): JsonNode? {
            return try {
                if (target.isRegularFile() && Files.size(target) <= MAX_JSON_FILE_BYTES) {
                    Files.readString(target).let(jsonMapper::readTree)
                } else {
                    null
                }
            } catch (e: IOException) {
                null
            } catch (e: JacksonException) {
                null
            }
        }

        /**
         * Ranks subdirectories by the integer before the first dot; names without one, such as
         * "v1", rank as 0.
         */
        private fun findLatestVersionDir(root: Path): Path? {
            return try {
                if (!root.isDirectory()) {
                    null
                } else {
                    Files.newDirectoryStream(root).use { stream ->
                        stream
                            .filter { Files.isDirectory(it) }
                            .maxByOrNull { it.fileName.toString().substringBefore('.').toIntOrNull() ?: 0 }
                    }
                }
            } catch (e: IOException) {
                null
            }
        }

        private fun isIdentifier(value: String): Boolean {
            // isLetterOrDigit also accepts non-ASCII letters and digits.
            return value.isNotEmpty() && value.all { it.isLetterOrDigit() || it == '_' }
        }
    }
}

/** Adds [path] itself: a [Path] is also an [Iterable] of its names, which makes `+=` ambiguous. */
private operator fun MutableCollection<Path>.plusAssign(path: Path) {
    add(path)
}
