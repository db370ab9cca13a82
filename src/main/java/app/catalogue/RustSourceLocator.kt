package app.catalogue

import java.io.IOException
import java.io.UncheckedIOException
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Finds the Rust source files a catalogue index should cover: those of the implicit toolchain
 * crates in the newest installed toolchain, and those of registry crates Cargo has already
 * unpacked on disk.
 *
 * It reads no Cargo metadata and stays offline: it never downloads, runs cargo, or touches the
 * network. For each requested crate, only the most recently modified unpacked version under
 * `$CARGO_HOME/registry/src` is used.
 *
 * All filesystem access is blocking, so both lookups run interruptibly on [Dispatchers.IO].
 */
class RustSourceLocator(
    // Homes are passed in; [fromEnvironment] resolves them from the environment.
    private val rustupHome: Path,
    private val cargoHome: Path,
) {
    /** `(crate name → .rs files)` for the implicit toolchain crates. Empty if no toolchain sources are found. */
    suspend fun findToolchainSources(): Map<String, List<Path>> =
        runInterruptible(Dispatchers.IO) {
            // The newest toolchain by modification time is indexed, not a version parsed from the
            // directory name.
            val libraryDir =
                listSubdirectories(rustupHome.resolve("toolchains"))
                    .map { it.resolve("lib/rustlib/src/rust/library") }
                    .filter { Files.isDirectory(it) }
                    .maxWithOrNull(BY_MODIFIED_TIME)
                    ?: return@runInterruptible emptyMap()

            // One whole-toolchain budget, not per crate, so the index size stays bounded however
            // many crates the toolchain bundles.
            var budget = MAX_TOTAL_FILES
            val sources = LinkedHashMap<String, List<Path>>()
            for (crate in SOURCE_CRATES) {
                if (budget <= 0) break
                val files = listRustFiles(libraryDir.resolve(crate).resolve("src")).take(budget)
                if (files.isNotEmpty()) sources[crate] = files
                budget -= files.size
            }
            sources
        }

    /**
     * `(underscored crate name → .rs files)` for the crates among [crates] that are unpacked in the
     * Cargo registry cache. When several versions of a crate are unpacked, the most recently
     * modified one is used.
     */
    suspend fun findCrateSources(crates: Collection<String>): Map<String, List<Path>> {
        if (crates.isEmpty()) return emptyMap()

        return runInterruptible(Dispatchers.IO) {
            val unpackedDirectories = registryCrateDirectories()
            if (unpackedDirectories.isEmpty()) return@runInterruptible emptyMap()

            // Index every unpacked crate directory by name once, then look up each requested crate —
            // rather than walking the cache per crate.
            val byName = mutableMapOf<String, MutableList<Path>>()
            for (unpacked in unpackedDirectories) {
                // A registry directory is `name-version`. Every '-' that is followed by a
                // `major.minor.patch` version (with an optional `-prerelease`/`+build` tail) running
                // to the end of the name marks a candidate crate name before it.
                val hyphenated = toHyphenated(unpacked.fileName.toString())
                var index = hyphenated.indexOf('-')
                while (index > 0) {
                    if (VERSION_REGEX.matchesAt(hyphenated, index + 1)) {
                        byName.getOrPut(hyphenated.substring(0, index)) { mutableListOf() }.add(unpacked)
                    }
                    index = hyphenated.indexOf('-', index + 1)
                }
            }

            val sources = mutableMapOf<String, List<Path>>()
            for (crate in crates) {
                val files =
                    byName[toHyphenated(crate)].orEmpty()
                        .maxWithOrNull(BY_MODIFIED_TIME)
                        ?.let { listRustFiles(it.resolve("src")).take(MAX_CRATE_FILES) }
                        .orEmpty()
                // Keyed by the underscored name a `use` path writes.
                if (files.isNotEmpty()) sources[toUnderscored(crate)] = files
            }
            sources
        }
    }

    /**
     * Best-effort subdirectories of [path]. An unreadable directory counts as a missing one — no
     * subdirectories — it must never abort the locator.
     */
    private fun listSubdirectories(path: Path): List<Path> =
        try {
            if (Files.isDirectory(path)) Files.newDirectoryStream(path).use { stream -> stream.filter(Files::isDirectory) } else emptyList()
        } catch (_: IOException) {
            emptyList()
        }

    /**
     * Best-effort sorted `.rs` files under [path]. A failed walk yields no files, it must never
     * abort the locator.
     */
    private fun listRustFiles(path: Path): List<Path> =
        try {
            if (Files.isDirectory(path)) {
                Files.walk(path).use { stream ->
                    stream.filter { it.fileName.toString().endsWith(".rs") && Files.isRegularFile(it) }.sorted().toList()
                }
            } else {
                emptyList()
            }
        } catch (_: IOException) {
            emptyList()
        } catch (_: UncheckedIOException) {
            // The walk reports an unreadable subdirectory only while the stream is read.
            emptyList()
        }

    // Registry directory names use `-` while `use` paths use `_`; normalize both ways.
    private fun toHyphenated(name: String): String = name.replace('_', '-')

    private fun toUnderscored(name: String): String = name.replace('-', '_')

    /**
     * Every unpacked crate directory under `$CARGO_HOME/registry/src`. Each registry source lives
     * in a per-index subdirectory, so the extracted crate directories sit one level below.
     */
    private fun registryCrateDirectories(): List<Path> =
        listSubdirectories(cargoHome.resolve("registry/src"))
            .flatMap { listSubdirectories(it) }

    companion object {
        /**
         * Resolves `RUSTUP_HOME`/`CARGO_HOME` from [env], falling back to `.rustup`/`.cargo` under
         * [home] when a variable is unset or blank.
         */
        fun fromEnvironment(home: Path, env: Map<String, String>): RustSourceLocator =
            RustSourceLocator(
                rustupHome = env.envPath("RUSTUP_HOME") ?: home.resolve(".rustup"),
                cargoHome = env.envPath("CARGO_HOME") ?: home.resolve(".cargo"),
            )

        private fun Map<String, String>.envPath(name: String): Path? =
            this[name]?.takeIf { it.isNotBlank() }?.let { Path.of(it) }

        // The implicit toolchain crates, declaration order preserved.
        private val SOURCE_CRATES = listOf("core", "alloc", "std")

        // The cap over all library (core/alloc/std) files indexed from a toolchain.
        private const val MAX_TOTAL_FILES = 5_000

        // The cap on files indexed per external registry crate.
        private const val MAX_CRATE_FILES = 300

        // Modification time in millis, or 0 when it cannot be read.
        private val modifiedMillis = { p: Path -> runCatching { Files.getLastModifiedTime(p).toMillis() }.getOrDefault(0L) }

        // Orders paths by modification time, tie-broken by path string so ties are deterministic.
        private val BY_MODIFIED_TIME: Comparator<Path> =
            run {
                val byTime = compareBy(modifiedMillis)
                Comparator { a, b ->
                    byTime.compare(a, b).takeIf { it != 0 } ?: a.toString().compareTo(b.toString())
                }
            }

        // A crate version is `major.minor.patch` (optionally a `-prerelease`/`+build` tail) at the
        // end of a registry directory name.
        private val VERSION_REGEX = run {
            val version = """\d+\.\d+\.\d+"""
            val suffix = """(?:[-+][0-9A-Za-z.+-]*)?"""
            Regex("""$version$suffix$""")
        }
    }
}
