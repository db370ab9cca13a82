package app.catalogue

import com.altatix.projectmodel.version.Version
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/**
 * Resolves interpreter paths to Python standard library directories.
 *
 * Paths from [pathsProvider] are first checked as venv interpreters via
 * `pyvenv.cfg`; if none of them resolves, the paths from [fallbackPaths] are
 * checked as Python installations.
 *
 * @param pathsProvider Returns candidate interpreter paths.
 * @param fallbackPaths Supplies fallback candidate paths, used only when no
 *   venv home was resolved from [pathsProvider].
 */
class PythonEnvResolver(
    private val pathsProvider: () -> List<Path>,
    private val fallbackPaths: suspend () -> List<Path>,
) {
    /**
     * Returns resolved Python home directories followed by the provided paths.
     *
     * Each home is the `.../lib/python3.X/` (or `Lib/` on Windows) directory
     * holding `os.py`. Duplicates are removed.
     */
    suspend fun findPythonHomes(): List<Path> {
        // Blocking file checks run on the IO dispatcher; runInterruptible lets cancellation
        // interrupt them.
        val (paths, venvHomes) = runInterruptible(Dispatchers.IO) { resolveCandidates() }
        // Any resolved venv home means fallbackPaths is never called.
        if (venvHomes.isNotEmpty()) {
            return (venvHomes + paths).distinct()
        }
        // fallbackPaths suspends, so it is called outside the IO block; duplicates are dropped before
        // any disk checks.
        val filtered = fallbackPaths().distinct()
        val resolved = runInterruptible(Dispatchers.IO) { resolveHomes(filtered) }
        // Resolved homes come before the raw paths, and distinct keeps the first occurrence, so a
        // path that is also a home keeps the earlier position.
        return (venvHomes + resolved + paths).distinct()
    }

    /** Given a full path, resolve to the Python home directory, or null. */
    private fun resolvePythonHome(path: Path): Path? {
        // If the path is a bin directory, use its parent
        val dir = if (path.fileName?.toString() == "bin") path.parent ?: path else path

        // If this directory itself is a Python home, return it
        if (Files.isRegularFile(dir.resolve("os.py"))) return dir

        // Windows layout: Lib/ folder
        if (Files.isRegularFile(dir.resolve("Lib").resolve("os.py"))) return dir.resolve("Lib")

        // Unix layout: lib/python3.X/
        val libDir = dir.resolve("lib")
        // The highest python* directory under lib that holds os.py wins over the Framework layout.
        findNewestPythonDir(libDir)?.let { return it }

        // macOS Framework build: Frameworks/Python.framework/Versions/3.X/lib/python3.X/
        val fwVersions = dir.resolve("Frameworks/Python.framework/Versions")
        if (Files.isDirectory(fwVersions)) {
            // Versions are tried newest first, and the first one with a usable lib directory wins.
            for (ver in fwVersions.listSubdirectories().sortedWith(versionComparator.reversed())) {
                findNewestPythonDir(ver.resolve("lib"))?.let { return it }
            }
        }

        return null
    }

    /**
     * The name tie-breaker in versionComparator keeps the pick stable when two names parse to
     * equal versions.
     */
    private fun findNewestPythonDir(libDir: Path): Path? =
        libDir.listSubdirectories()
            .filter { it.fileName.toString().startsWith("python") && Files.isRegularFile(it.resolve("os.py")) }
            .maxWithOrNull(versionComparator)

    /**
     * A missing, non-directory or unreadable path yields an empty list instead of throwing.
     */
    private fun Path.listSubdirectories(): List<Path> = try {
        if (Files.isDirectory(this)) {
            // The stream is filtered inside use, so it is fully read before it is closed.
            Files.newDirectoryStream(this).use { it.filter { p -> Files.isDirectory(p) } }
        } else {
            emptyList()
        }
    } catch (_: IOException) {
        emptyList()
    }

    /** Read the `home` value from `pyvenv.cfg`, if present. */
    private fun readHomeFromConfig(cfg: Path): Path? {
        try {
            if (!Files.isRegularFile(cfg)) return null
            for (line in Files.readAllLines(cfg)) {
                val sep = line.indexOf('=')
                // The first line whose trimmed key is exactly "home" wins; lines with no '=' or a
                // leading '=' are skipped.
                if (sep > 0 && line.substring(0, sep).trim() == "home") {
                    return Path.of(line.substring(sep + 1).trim())
                }
            }
        } catch (_: IOException) {}
        return null
    }

    /**
     * Given an interpreter path inside a venv, resolve to the Python home
     * using `pyvenv.cfg`.
     */
    private fun resolveVenvHome(path: Path): Path? {
        val binDir = path.parent ?: return null
        // A parent directory that already holds os.py is taken as the home directly.
        if (Files.isRegularFile(binDir.resolve("os.py"))) return binDir
        val venvRoot = binDir.parent
        // pyvenv.cfg is looked for beside the bin directory first, then one level higher.
        val cfg = when {
            venvRoot != null && Files.isRegularFile(venvRoot.resolve("pyvenv.cfg")) -> venvRoot
            else -> binDir.parent?.parent ?: return null
        }.resolve("pyvenv.cfg")
        val home = readHomeFromConfig(cfg) ?: return null
        // The lib directory is named after the interpreter in a bin directory, else after the
        // parent directory itself (a site-packages path's "python3.11"). For example,
        // "python3.11" gives libVer "3.11".
        val libName = (if (binDir.fileName?.toString() == "bin") path else binDir).fileName?.toString() ?: return null
        val libVer = libName.removePrefix("python")
        // Candidates to check for os.py, in order:
        val candidates = listOfNotNull(
            // <home>/../lib/<lib name>
            home.parent?.resolve("lib")?.resolve(libName),
            // macOS Framework build layout: parent/Frameworks/Python.framework/Versions/X/lib/<lib name>
            home.parent?.resolve("Frameworks/Python.framework/Versions/$libVer/lib")
                ?.resolve(libName),
            // Unix: <home>/lib/<lib name>
            home.resolve("lib").resolve(libName),
            // Windows: <home>/Lib
            home.resolve("Lib"),
        )
        // Candidates are checked in listed order; null if none holds os.py.
        return candidates.firstOrNull { Files.isRegularFile(it.resolve("os.py")) }
    }

    /** Collect candidate paths (provided + venv homes). Called on IO dispatcher. */
    private fun resolveCandidates(): Pair<List<Path>, List<Path>> {
        val paths = pathsProvider().distinct()
        // Several interpreters can share a home; duplicates are removed by the caller.
        val venvHomes = paths.mapNotNull { resolveVenvHome(it) }
        return paths to venvHomes
    }

    /** Resolve all home paths. Called on IO dispatcher. */
    private fun resolveHomes(paths: List<Path>): List<Path> =
        paths.mapNotNull { resolvePythonHome(it) }

    companion object {
        /** Orders directory names by their parsed [Version], then by name. */
        private val versionComparator: Comparator<Path> =
            compareBy({ Version.parse(it.fileName.toString()) }, { it.fileName.toString() })
    }
}
