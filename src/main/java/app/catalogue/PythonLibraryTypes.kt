/*
 * Resolves Python import names to files for the module-library base class. Absolute names are
 * tried against each source root in order, and relative names climb from the importing file's
 * directory. Both paths end in the same file search, which runs its blocking checks on the IO
 * dispatcher. The files to list come from the environment resolver.
 */
package app.catalogue

import com.altatix.highlighter.LanguageGroup
import com.altatix.highlighter.source.ModuleLibraryTypes
import com.altatix.sourceparser.Language
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Module types for Python. Absolute imports are looked up under the source roots, relative
 * ones next to the importing file; a module is its `.pyi` or `.py` file or its package's
 * `__init__.pyi` or `__init__.py`, stubs first.
 */
internal class PythonLibraryTypes(
    private val envResolver: PythonEnvResolver,
    parser: SourceParser,
) : ModuleLibraryTypes(parser) {
    /**
     * Throws at construction if no group is registered for the Python language id.
     */
    private val group: LanguageGroup =
        requireNotNull(LanguageGroup.findByLanguage(Language.PYTHON.id))

    override fun getLanguageGroup(): LanguageGroup = group

    override val keepWildcards: Boolean = true

    override suspend fun listSourceFiles(): List<Path> =
        envResolver.findPythonHomes()

    /**
     * Relative or empty names give nothing here. Otherwise dots become slashes, so `os.path` is
     * searched as `os/path`.
     */
    override suspend fun findPaths(sourceRoots: List<Path>, name: String): List<Path> =
        if (name.isEmpty() || name.startsWith('.')) emptyList()
        else runInterruptible(Dispatchers.IO) {
            listOfNotNull(findFirstModule(sourceRoots, name.replace('.', '/')))
        }

    override suspend fun resolveImport(sourceRoots: List<Path>, currentFile: Path, name: String): List<Path> {
        if (!name.startsWith('.')) return findPaths(sourceRoots, name)
        // For example, `..pkg.mod` has two dots. The search goes to the parent of the file's
        // directory and looks for `pkg/mod`. It returns empty if climbing passes the file-system
        // root.
        val leadingDots = name.takeWhile { it == '.' }.length
        // One dot is the importing file's directory; each further dot climbs one level.
        val currentDir = (1 until leadingDots).fold(currentFile.parent ?: return emptyList()) { dir, _ ->
            dir.parent ?: return emptyList()
        }
        return runInterruptible(Dispatchers.IO) {
            // A bare run of dots leaves an empty module path, which resolves to the `__init__`
            // file of that directory.
            listOfNotNull(findModuleFile(currentDir, name.drop(leadingDots).replace('.', '/')))
        }
    }

    /**
     * Only the first root that holds the module contributes, so earlier roots shadow later ones.
     */
    private fun findFirstModule(sourceRoots: List<Path>, pathSuffix: String): Path? =
        sourceRoots.firstNotNullOfOrNull { root -> findModuleFile(root, pathSuffix) }

    private fun findModuleFile(root: Path, modulePath: String): Path? =
        if (modulePath.isEmpty()) {
            initFileNames.firstNotNullOfOrNull { name -> root.resolve(name).takeIf(Files::isRegularFile) }
        } else {
            // A module file beats a package directory. For `a/b`, the order tried is `a/b.pyi`,
            // `a/b.py`, `a/b/__init__.pyi`, then `a/b/__init__.py`.
            val file = moduleExtensions.firstNotNullOfOrNull { ext ->
                root.resolve("$modulePath$ext").takeIf(Files::isRegularFile)
            }
            if (file != null) file else {
                initFileNames.firstNotNullOfOrNull { name ->
                    root.resolve(modulePath).resolve(name).takeIf(Files::isRegularFile)
                }
            }
        }

    companion object {
        private val moduleExtensions: List<String> = listOf(".pyi", ".py")
        /**
         * Derived from the extension list, so init files follow the same stub-first order.
         */
        private val initFileNames: List<String> = moduleExtensions.map { "__init__$it" }
    }
}
