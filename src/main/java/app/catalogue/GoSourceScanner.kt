/*
 * Maps Go import paths to the directories that hold them and lists the non-test .go sources there.
 * findPackageFiles reads the three root suppliers once per call and then does all filesystem work
 * on the IO dispatcher. collectGoFiles tries GOPATH src and src/vendor, then the vendor roots,
 * then the module directory, and takes the first directory found. Versioned module directories are
 * matched by escaped path and an @ suffix, and the most recently modified candidate wins. I/O
 * errors during listing make a lookup come back empty or unmatched instead of failing.
 */
package app.catalogue

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Resolves Go import paths to package directories and lists each package's
 * non-test `.go` files. It looks in the `src` and `src/vendor` directories of the
 * GOPATH roots first, then in the vendor roots, then in versioned module
 * directories.
 */
class GoSourceScanner(
    private val goPathRoots: suspend () -> List<Path>,
    private val modulePath: suspend () -> Path?,
    private val vendorRoots: suspend () -> List<Path>
) {

    suspend fun findPackageFiles(packages: Collection<String>): Map<String, List<Path>> {
        if (packages.isEmpty()) return emptyMap()
        // The suppliers are suspend functions, so they are resolved before runInterruptible, whose
        // block cannot suspend.
        val gopathRoots = goPathRoots()
        val vendorDirs = vendorRoots()
        val moduleRoot = modulePath()

        return runInterruptible(Dispatchers.IO) {
            // Every requested path becomes a key, and an unresolved path maps to an empty list.
            // Duplicate paths end up as a single key.
            packages.associateWith { importPath ->
                collectGoFiles(gopathRoots, vendorDirs, moduleRoot, importPath)
            }
        }
    }

    private fun collectGoFiles(
        goPathRoots: List<Path>,
        vendorRoots: List<Path>,
        modulePath: Path?,
        importPath: String
    ): List<Path> {
        // The first match wins, so a package found under GOPATH shadows vendor and module copies
        // of it.
        val dir = findDirInSrcAndVendor(goPathRoots, importPath)
            ?: findDirInRoots(vendorRoots, importPath)
            ?: findModuleDir(modulePath, importPath)
            ?: return emptyList()
        return listGoFiles(dir)
    }

    private fun findDirInRoots(roots: List<Path>, relativePath: String): Path? {
        for (root in roots) {
            val dir = root.resolve(relativePath)
            if (Files.isDirectory(dir)) return dir
        }
        return null
    }

    private fun findDirInSrcAndVendor(roots: List<Path>, relativePath: String): Path? {
        for (root in roots) {
            val primary = root.resolve("src").resolve(relativePath)
            if (Files.isDirectory(primary)) return primary

            // Within one root, src is checked before src/vendor. The next root is tried only if
            // neither directory exists.
            val vendor = root.resolve("src/vendor").resolve(relativePath)
            if (Files.isDirectory(vendor)) return vendor
        }
        return null
    }

    /**
     * Resolve a package living inside a versioned module directory. The module's
     * directory carries a version suffix (e.g. `github.com/foo/bar` lives in
     * `github.com/foo/bar@v1.2.3`), so we walk the import path backwards, escape
     * each component leading up to the versioned one (uppercase letters become
     * `!` + lowercase), and pick the newest versioned directory.
     */
    private fun findModuleDir(modulePath: Path?, importPath: String): Path? {
        if (modulePath == null) return null
        val components = importPath.split('/').filter(String::isNotEmpty)

        // The longest candidate module path is tried first. For github.com/Foo/bar/baz, the first
        // pass looks for baz@* under github.com/!foo/bar. The next pass looks for bar@* under
        // github.com/!foo and then appends baz.
        for (versionedTailSize in components.size downTo 1) {
            val fixed = components.take(versionedTailSize - 1)
            var parent: Path = modulePath
            for (component in fixed) parent = parent.resolve(escape(component))

            val versionedName = escape(components[versionedTailSize - 1]) + "@"
            // When no versioned directory exists at this depth, the loop moves on to a shorter
            // module path.
            val versionedDir = latestDirWithPrefix(parent, versionedName) ?: continue
            val remaining = components.drop(versionedTailSize)

            var dir = versionedDir
            for (part in remaining) dir = dir.resolve(part)
            if (Files.isDirectory(dir)) return dir
        }
        return null
    }

    private fun latestDirWithPrefix(parent: Path, prefix: String): Path? {
        return try {
            if (!Files.isDirectory(parent)) return null
            // Ties on modification time are broken by the larger file name.
            Files.newDirectoryStream(parent).use { entries ->
                entries
                    .filter { it.fileName.toString().startsWith(prefix) && Files.isDirectory(it) }
                    .maxWithOrNull(ModifiedTimeComparator().then(FileNameComparator()))
            }
        } catch (e: IOException) {
            // A failure while listing entries or reading modification times counts as no match.
            null
        }
    }

    private fun listGoFiles(dir: Path): List<Path> {
        return try {
            // Matching files are sorted by name and capped at the first 400.
            Files.newDirectoryStream(dir).use { entries ->
                entries
                    .filter {
                        val name = it.fileName.toString()
                        // isRegularFile excludes directories whose names happen to end in .go.
                        name.endsWith(".go") && !name.endsWith("_test.go") && Files.isRegularFile(it)
                    }
                    .sortedBy { it.fileName.toString() }
                    .take(400)
            }
        } catch (e: IOException) {
            // An unreadable directory yields no files rather than an error.
            emptyList()
        }
    }

    private class ModifiedTimeComparator : Comparator<Path> {
        override fun compare(o1: Path, o2: Path): Int {
            // Times are compared at millisecond resolution. An IOException here propagates to the
            // catch in latestDirWithPrefix.
            return Files.getLastModifiedTime(o1).toMillis()
                .compareTo(Files.getLastModifiedTime(o2).toMillis())
        }
    }

    private class FileNameComparator : Comparator<Path> {
        override fun compare(o1: Path, o2: Path): Int {
            return o1.fileName.toString().compareTo(o2.fileName.toString())
        }
    }

    companion object {
        /** Escapes a path component: uppercase letters become `!` + lowercase. */
        fun escape(component: String): String {
            val sb = StringBuilder()

            for (ch in component) {
                // For example, Foo becomes !foo. Lowercase letters, digits and punctuation pass
                // through unchanged.
                if (ch.isUpperCase()) sb.append('!').append(ch.lowercaseChar())
                else sb.append(ch)
            }

            return sb.toString()
        }
    }
}
