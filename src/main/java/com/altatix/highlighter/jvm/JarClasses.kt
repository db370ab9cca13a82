package com.altatix.highlighter.jvm

import app.catalogue.AbstractTypeSortSource
import app.catalogue.ClassFileSource
import app.catalogue.ClassSortDetector
import app.catalogue.FileRecord
import app.catalogue.JarCatalogue
import app.catalogue.ProviderRegistry
import app.catalogue.ResultCache
import com.altatix.cache.MemoryPolicy
import com.altatix.highlighter.TypeSort
import java.io.IOException
import java.io.InputStream
import java.lang.ref.WeakReference
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference
import java.util.jar.Manifest
import java.util.zip.ZipFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Resolves [TypeSort]s of classes found in the jars of [roots], caching the results per jar.
 *
 * @param roots the [JarRoot]s whose jars are searched.
 * @param scope coroutine scope passed to the caches.
 * @param ticker time source passed to the caches; null uses the caches' default.
 */
class JarClasses(
    private val roots: List<JarRoot>,
    scope: CoroutineScope,
    ticker: (() -> Long)? = null,
) : AbstractTypeSortSource() {
    private val indexCache = ResultCache<List<JarRoot>, JarCatalogue>(
        scope,
        MemoryPolicy(maxEntries = 1, refreshAfter = indexTtl),
        ticker,
    )
    private val classCache = ResultCache<JarClassKey, CachedSort>(
        scope,
        MemoryPolicy(maxEntries = 50_000, expireAfter = entryTtl),
        ticker,
    )
    private val packageCache = ResultCache<JarPackageKey, Map<String, TypeSort>>(
        scope,
        MemoryPolicy(maxEntries = 5_000, expireAfter = entryTtl),
        ticker,
    )
    private val indexRef = AtomicReference<WeakReference<JarCatalogue>?>(null)

    /**
     * Looks up [TypeSort] for each [names] across [roots].
     *
     * @param names class names whose sort should be resolved.
     * @return sort for each resolvable [ClassName], absent when the class was not found
     *   in any [roots] entry.
     */
    override suspend fun lookupTypeSorts(names: Collection<ClassName>): Map<ClassName, TypeSort> {
        // An empty request returns before the catalogue is loaded.
        if (names.isEmpty()) return emptyMap()
        val catalogue = loadCatalogue()
        // Blocking zip IO runs on the IO dispatcher, and cancellation interrupts the thread.
        return runInterruptible(Dispatchers.IO) {
            JarSource(catalogue).use { source ->
                val result = HashMap<ClassName, TypeSort>()
                for (name in names) {
                    for (jar in catalogue.jarsFor(name.pkg)) {
                        if (source.isJarFile(jar)) {
                            // The key includes jar.size and jar.modified as well as the path, so a
                            // record with different values for them does not reuse earlier
                            // entries.
                            val key = JarClassKey(jar.path, jar.size, jar.modified, name)
                            val sort = classCache.getBlocking(key) {
                                // Wrapping the nullable sort lets a jar that lacks the class, or
                                // whose class yields no sort, be cached as a miss so it is not
                                // read again.
                                CachedSort(
                                    source.findClassStream(jar, name)?.use { ClassSortDetector.sortOf(it) },
                                )
                            }.sort
                            if (sort != null) {
                                result[name] = sort
                                // The first jar in jarsFor order that yields a sort wins, and
                                // later jars are not opened for this name.
                                break
                            }
                        }
                    }
                }
                result
            }
        }
    }

    /**
     * Resolves the [TypeSort] of each top-level class directly in [packages] across [roots].
     *
     * @param packages package names whose classes should be resolved.
     * @return for each package with at least one resolved class, the classes' simple names
     *   mapped to their [TypeSort].
     */
    override suspend fun lookupNestedTypeSorts(packages: Collection<String>): Map<String, Map<String, TypeSort>> {
        if (packages.isEmpty()) return emptyMap()
        val catalogue = loadCatalogue()
        return runInterruptible(Dispatchers.IO) {
            JarSource(catalogue).use { source ->
                val result = HashMap<String, Map<String, TypeSort>>()
                // Duplicate package names are scanned only once per call.
                for (pkg in packages.toSet()) {
                    val nested = HashMap<String, TypeSort>()
                    for (jar in catalogue.jarsFor(pkg)) {
                        if (source.isJarFile(jar)) {
                            val key = JarPackageKey(jar.path, jar.size, jar.modified, pkg)
                            val packageSorts = packageCache.getBlocking(key) {
                                source.scanPackage(jar, pkg)
                            }
                            for ((name, sort) in packageSorts.entries) {
                                // putIfAbsent keeps the sort from the earliest jar in jarsFor
                                // order when several jars hold the same simple name.
                                nested.putIfAbsent(name, sort)
                            }
                        }
                    }
                    if (nested.isNotEmpty()) result[pkg] = nested
                }
                result
            }
        }
    }

    /**
     * Runs [function] on the IO dispatcher with a [ClassFileSource] bound to the current jar snapshot.
     *
     * @param function work to run with the source.
     * @return the value returned by [function].
     */
    override suspend fun <T> withClassSource(function: (ClassFileSource) -> T): T {
        val catalogue = loadCatalogue()
        return runInterruptible(Dispatchers.IO) {
            // Closing the source closes every ZipFile it opened, and with them their streams.
            // Streams from openClassStream must be fully read inside function.
            JarSource(catalogue).use(function)
        }
    }

    private suspend fun loadCatalogue() = indexCache.get(roots) {
        // The weak reference does not keep the previous catalogue alive. If it has been collected,
        // refresh receives null.
        val previous = indexRef.get()?.get()
        val next = JarCatalogue.refresh(roots, previous)
        indexRef.set(WeakReference(next))
        next
    }

    /**
     * Registers the caches of this class with [registry].
     *
     * @param registry the registry collecting cache providers.
     */
    fun registerCaches(registry: ProviderRegistry) {
        registry.register("Library jars", indexCache)
        registry.register("Library jar classes", classCache)
        registry.register("Library jar packages", packageCache)
    }

    private class JarSource(private val catalogue: JarCatalogue) : AutoCloseable, ClassFileSource {
        /**
         * A null value records a jar that failed to open, so it is not retried. These plain
         * HashMaps are used by one source per call on one thread.
         */
        private val zipFiles = HashMap<Path, ZipFile?>()
        private val regularFileCache = HashMap<Path, Boolean>()
        private val multiReleaseCache = HashMap<Path, Boolean>()

        fun isJarFile(jar: FileRecord): Boolean = regularFileCache.getOrPut(jar.path) {
            Files.isRegularFile(jar.path)
        }

        private fun openZip(jar: FileRecord): ZipFile? = zipFiles.getOrPut(jar.path) {
            try {
                ZipFile(jar.path.toFile())
            } catch (e: IOException) {
                null
            }
        }

        /**
         * A missing manifest, a missing Multi-Release attribute or an unreadable manifest all
         * count as not multi-release.
         */
        private fun isMultiRelease(jar: FileRecord, file: ZipFile): Boolean = multiReleaseCache.getOrPut(jar.path) {
            file.getEntry("META-INF/MANIFEST.MF")?.let { entry ->
                try {
                    file.getInputStream(entry).use { input ->
                        Manifest(input).mainAttributes
                            .getValue("Multi-Release")
                            .equals("true", ignoreCase = true)
                    }
                } catch (e: IOException) {
                    false
                }
            } ?: false
        }

        fun findClassStream(jar: FileRecord, name: ClassName): InputStream? {
            val file = openZip(jar) ?: return null
            if (isMultiRelease(jar, file)) {
                // The highest applicable release wins. For example, on feature 17 this tries
                // versions 17, 16, …, 9 and then falls back to the base entry.
                for (version in javaFeature downTo 9) {
                    val vEntry = file.getEntry("META-INF/versions/$version/${name.file}")
                    if (vEntry != null) return file.getInputStream(vEntry)
                }
            }
            val entry = file.getEntry(name.file) ?: return null
            return file.getInputStream(entry)
        }

        fun scanPackage(jar: FileRecord, pkg: String): Map<String, TypeSort> {
            val file = openZip(jar) ?: return emptyMap()
            val multiRelease = isMultiRelease(jar, file)
            val best = HashMap<String, Int>()
            val result = HashMap<String, TypeSort>()
            val prefix = if (pkg.isEmpty()) "" else "$pkg/"
            for (entry in file.entries().asSequence()) {
                val (name, version) = parseVersionedEntry(entry.name, prefix, multiRelease)
                    ?: continue
                val current = best[name]
                // Entry order is arbitrary, so only a strictly higher release replaces a name. A
                // higher-release entry with no sort leaves the lower one in place.
                if (current != null && version <= current) continue
                val sort = file.getInputStream(entry).use { ClassSortDetector.sortOf(it) } ?: continue
                best[name] = version
                result[name] = sort
            }
            return result
        }

        /**
         * Returns the simple name and release version (0 for the base one) of a top-level class
         * entry directly in [prefix], or null for any other entry.
         */
        private fun parseVersionedEntry(entryName: String, prefix: String, multiRelease: Boolean): Pair<String, Int>? {
            if (!entryName.endsWith(".class")) return null
            val (version, path) = if (multiRelease && entryName.startsWith("META-INF/versions/")) {
                // 18 is the length of "META-INF/versions/"
                val slash = entryName.indexOf('/', 18)
                if (slash < 0) return null
                val feature = entryName.substring(18, slash)
                    .toIntOrNull() ?: return null
                // Release directories below 9 or above the running feature are ignored, as a
                // multi-release jar requires.
                if (feature < 9 || feature > javaFeature) return null
                feature to entryName.substring(slash + 1)
            } else 0 to entryName
            // Only entries directly in the package count. Entries in subpackages have a further
            // slash after the prefix.
            if (!path.startsWith(prefix) || path.indexOf('/', prefix.length) >= 0) return null
            // For example, "a/b/Foo.class" with prefix "a/b/" gives "Foo".
            val base = path.substring(prefix.length, path.length - ClassName.SUFFIX.length)
            // Names containing '$' are skipped, leaving only top-level classes.
            if (base.contains('$')) return null
            return base to version
        }

        override fun openClassStream(name: ClassName): InputStream? {
            for (jar in catalogue.jarsFor(name.pkg)) {
                return findClassStream(jar, name) ?: continue
            }
            return null
        }

        /**
         * Unlike scanPackage, this lists only base entries and keeps names containing '$'. Names
         * found in several jars collapse into one.
         */
        override fun findClassNames(pkg: String): Set<String> {
            val names = HashSet<String>()
            val prefix = if (pkg.isEmpty()) "" else "$pkg/"
            for (jar in catalogue.jarsFor(pkg)) {
                val file = openZip(jar) ?: continue
                for (entry in file.entries().asSequence()) {
                    val entryName = entry.name
                    if (entryName.startsWith(prefix) &&
                        entryName.endsWith(".class") &&
                        entryName.indexOf('/', prefix.length) < 0
                    ) {
                        names += entryName.substring(prefix.length, entryName.length - ClassName.SUFFIX.length)
                    }
                }
            }
            return names
        }

        override fun close() {
            // runCatching lets one failing close not stop the others. Null entries stand for jars
            // that never opened.
            zipFiles.values.forEach { runCatching { it?.close() } }
        }
    }

    private data class JarClassKey(
        val path: Path,
        val size: Long,
        val modified: Long,
        val name: ClassName,
    )

    private data class JarPackageKey(
        val path: Path,
        val size: Long,
        val modified: Long,
        val pkg: String,
    )

    private data class CachedSort(val sort: TypeSort?)

    companion object {
        private val indexTtl = Duration.ofMinutes(10)
        private val entryTtl = Duration.ofHours(1)
        /**
         * This is the running JVM's feature number, for example 21.
         */
        private val javaFeature = Runtime.version().feature()
    }
}
