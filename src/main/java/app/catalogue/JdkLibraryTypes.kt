/*
 * Answers type-sort queries for the running JDK's classes. Each request is first checked against
 * the runtime's package list, and cached hits and known misses are answered from concurrent maps.
 * Only the remaining names or packages go to the superclass lookup, and its answers are recorded
 * for later calls. The private class source maps a package to the modules that hold it through
 * `/packages`, then reads `.class` files under `/modules`. When no `jrt:/` file system is
 * available, every lookup returns an empty map.
 */
package app.catalogue

import com.altatix.highlighter.TypeSort
import com.altatix.highlighter.jvm.ClassName
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.nio.file.FileSystem
import java.nio.file.FileSystemNotFoundException
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Type sorts for the running JDK's own classes, read from the `jrt:/` file system:
 * `/packages` lists the runtime's packages and `/modules/<module>/<pkg>` holds their `.class`
 * files. Found sorts and classes that were looked up but not found are both cached.
 */
internal class JdkLibraryTypes(
    private val fileSystem: FileSystem? = getJrtFileSystem(),
) : AbstractTypeSortSource() {
    /**
     * Holds sorts already resolved. Concurrent maps let simultaneous lookups share the caches
     * without extra locking.
     */
    private val classCache = ConcurrentHashMap<ClassName, TypeSort>()
    /**
     * Holds names the superclass failed to resolve, so later calls skip them instead of reading
     * the file system again.
     */
    private val missingClasses = ConcurrentHashMap.newKeySet<ClassName>()
    /**
     * Maps each package to its nested sorts. An empty map records a package that was looked up and
     * yielded nothing.
     */
    private val packageCache = ConcurrentHashMap<String, Map<String, TypeSort>>()
    /**
     * Read once, on first use. The names are in slash form (for example `java.util` becomes
     * `java/util`) so they compare directly with `ClassName.pkg`.
     */
    private val packageNames: Set<String> by lazy {
        fileSystem.packageNames()
    }

    override suspend fun lookupTypeSorts(classNames: Collection<ClassName>): Map<ClassName, TypeSort> {
        if (classNames.isEmpty() || fileSystem == null) return emptyMap()
        val packages = packageNames
        val resolvedByName = HashMap<ClassName, TypeSort>()
        // Keeps only the names that still need resolving: the package exists in the runtime, no
        // sort is cached, and no earlier lookup missed. Cache hits go straight into the result.
        val missing = classNames.filter { className ->
            if (className.pkg !in packages) return@filter false
            val cached = classCache[className]
            if (cached != null) {
                resolvedByName[className] = cached
                return@filter false
            }
            !missingClasses.contains(className)
        }
        if (missing.isNotEmpty()) {
            // The superclass may omit names it cannot resolve, so each requested name is checked
            // individually below.
            val resolvedMissing = super.lookupTypeSorts(missing)
            missing.forEach { className ->
                val sort = resolvedMissing[className]
                if (sort == null) {
                    // The miss is recorded here so the next call filters the name out before any
                    // I/O.
                    missingClasses += className
                } else {
                    classCache[className] = sort
                    resolvedByName[className] = sort
                }
            }
        }
        return resolvedByName
    }

    override suspend fun lookupNestedTypeSorts(packages: Collection<String>): Map<String, Map<String, TypeSort>> {
        if (packages.isEmpty() || fileSystem == null) return emptyMap()
        val availablePackages = this.packageNames
        val resolvedByPackage = HashMap<String, Map<String, TypeSort>>()
        // `toSet` drops duplicate packages so that each one is looked up and cached once.
        val missing = packages.toSet().filter { pkg ->
            if (pkg !in availablePackages) return@filter false
            val cached = packageCache[pkg]
            if (cached != null) {
                // A cached empty map is a remembered miss: it stops the lookup but adds nothing to
                // the result.
                if (cached.isNotEmpty()) resolvedByPackage[pkg] = cached
                return@filter false
            }
            true
        }

        if (missing.isNotEmpty()) {
            val resolved = super.lookupNestedTypeSorts(missing)
            missing.forEach { pkg ->
                val classes = resolved[pkg].orEmpty()
                // Cached even when empty, so a package with no classes is not queried again.
                packageCache[pkg] = classes
                if (classes.isNotEmpty()) resolvedByPackage[pkg] = classes
            }
        }
        return resolvedByPackage
    }

    /**
     * Runs the block on the IO dispatcher with interruption, because the source below does
     * blocking file reads. Each call builds a new source.
     */
    override suspend fun <T> withClassSource(block: (ClassFileSource) -> T): T =
        runInterruptible(Dispatchers.IO) { block(JrtClassSource(fileSystem)) }

    private class JrtClassSource(private val fileSystem: FileSystem?) : ClassFileSource {
        private fun listModuleDirs(packageName: String): List<Path> {
            if (fileSystem == null) return emptyList()
            // `/packages` uses dotted names, and each entry inside it names a module holding the
            // package. For example, `java/util` leads to `/packages/java.util/java.base`, which
            // becomes `/modules/java.base/java/util`.
            val packagePath = fileSystem.getPath("/packages", packageName.replace('/', '.'))
            return try {
                if (!Files.isDirectory(packagePath)) return emptyList()
                Files.newDirectoryStream(packagePath).use { stream ->
                    stream.map { module -> fileSystem.getPath("/modules", module.fileName.toString(), packageName) }
                }
            } catch (_: IOException) {
                // A read failure is treated the same as a package with no modules.
                emptyList()
            }
        }

        override fun openClassStream(name: ClassName): InputStream? {
            // The first module holding a regular file with that name wins. The returned stream is
            // open, and closing it is the caller's job.
            for (moduleDir in listModuleDirs(name.pkg)) {
                val classFile = moduleDir.resolve("${name.name}.class")
                try {
                    if (Files.isRegularFile(classFile)) {
                        return Files.newInputStream(classFile)
                    }
                } catch (_: IOException) {
                    // A failure in one module does not stop the search in the others.
                    continue
                }
            }
            return null
        }

        /**
         * Collects the union of the `.class` file names from every module holding the package,
         * with the suffix removed. Nested classes appear under their file names, for example
         * `Map$Entry`.
         */
        override fun findClassNames(packageName: String): Set<String> {
            val classNames = HashSet<String>()
            for (moduleDir in listModuleDirs(packageName)) {
                try {
                    if (!Files.isDirectory(moduleDir)) continue
                    Files.newDirectoryStream(moduleDir).use { stream ->
                        stream.forEach { classFile ->
                            val fileName = classFile.fileName.toString()
                            if (fileName.endsWith(".class")) {
                                classNames += fileName.removeSuffix(".class")
                            }
                        }
                    }
                } catch (_: IOException) {
                    continue
                }
            }
            return classNames
        }
    }

    companion object {
        fun getJrtFileSystem(): FileSystem? =
            try {
                // Returns the runtime's already-open `jrt` file system. It yields null when that
                // provider is missing or the URI is rejected.
                FileSystems.getFileSystem(URI.create("jrt:/"))
            } catch (_: FileSystemNotFoundException) {
                null
            } catch (_: IllegalArgumentException) {
                null
            }

        /**
         * Lists the `/packages` directory and converts dots to slashes. It returns an empty set on
         * a null file system, a missing directory or an I/O error.
         */
        private fun FileSystem?.packageNames(): Set<String> {
            if (this == null) return emptySet()
            val packagesRoot = getPath("/packages")
            return try {
                if (!Files.isDirectory(packagesRoot)) return emptySet()
                Files.newDirectoryStream(packagesRoot).use { stream ->
                    stream.mapTo(HashSet()) { path ->
                        path.fileName.toString().replace('.', '/')
                    }
                }
            } catch (_: IOException) {
                emptySet()
            }
        }
    }
}
