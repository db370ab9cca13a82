package app.catalogue

import com.altatix.highlighter.jvm.JarRoot
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.util.zip.ZipFile
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runInterruptible

/**
 * An index of the jars found under a set of [JarRoot]s, grouped by the
 * packages their classes live in.
 *
 * Each jar's top-level package names come from the zip central directory
 * alone. A rebuild is differential: each jar's walked size and modification
 * time are compared with those recorded in the previous catalogue, so every
 * current jar resolves to either a record to reuse whole or one to re-index.
 * Each record holds the jar's path, size, last modified time and list of
 * package names.
 */
class JarCatalogue private constructor(
    /** The indexed jars. */
    val jars: List<FileRecord>,
    private val jarsByPackage: Map<String, List<FileRecord>>,
) {
    /** The jars holding classes in the given package, newest first. */
    fun jarsFor(packageName: String): List<FileRecord> =
        jarsByPackage[packageName] ?: emptyList()

    /** A jar file's walked attributes, carried from discovery into the index. */
    private class JarFileInfo(val file: Path, val size: Long, val modified: Long)

    companion object {
        private val EMPTY = JarCatalogue(emptyList(), emptyMap())

        /** Jar name suffixes that are skipped when scanning. */
        private val excludedSuffixes: List<String> = listOf("-sources.jar", "-javadoc.jar")

        /** A shared pool for per-jar indexing work, capped at 12 parallel tasks. */
        private val ioDispatcher = Dispatchers.IO.limitedParallelism(12, "jar-catalogue")

        /**
         * Builds a catalogue for [roots], reusing [previous]'s record for every
         * jar whose size and modification time are unchanged and indexing the
         * rest afresh.
         */
        suspend fun refresh(roots: List<JarRoot>, previous: JarCatalogue?): JarCatalogue = coroutineScope {
            // With no previous catalogue this map is empty, so every jar found is indexed afresh.
            val previousByPath = previous?.jars.orEmpty().associateBy { it.path }
            val scans = roots.map { root ->
                async(Dispatchers.IO) { runInterruptible { scanJars(root) } }
            }
            val found = scans.awaitAll().flatten()
            // A jar whose walked size and modification time match the previous
            // catalogue's record is reused whole; anything new or changed is
            // indexed fresh.
            val reused = ArrayList<FileRecord>(found.size)
            val reindex = mutableListOf<JarFileInfo>()
            for (fileInfo in found) {
                val old = previousByPath[fileInfo.file]
                if (old != null && old.size == fileInfo.size && old.modified == fileInfo.modified) {
                    reused += old
                } else {
                    reindex += fileInfo
                }
            }
            val rebuilt: List<Deferred<FileRecord>> = reindex.map { fileInfo ->
                async(ioDispatcher) {
                    // runInterruptible lets cancelling the refresh interrupt a blocking zip read.
                    runInterruptible {
                        FileRecord(fileInfo.file, fileInfo.size, fileInfo.modified, listPackages(fileInfo.file))
                    }
                }
            }
            merge(reused, rebuilt.awaitAll())
        }

        /**
         * Joins [previous] and [fresh] records into a catalogue grouped by
         * package.
         */
        private fun merge(previous: List<FileRecord>, fresh: List<FileRecord>): JarCatalogue {
            // Package names of the fresh records are swapped for equal strings
            // already held by the previous records, so each name is kept once.
            val pool = HashMap<String, String>()
            // Seeding from previous records first means fresh names resolve to strings already
            // held. getOrPut also shares names among fresh records.
            for (r in previous) for (n in r.names) pool.putIfAbsent(n, n)
            val all = ArrayList<FileRecord>(previous.size + fresh.size)
            all += previous
            for (f in fresh) {
                val names = f.names.mapTo(ArrayList(f.names.size)) { n -> pool.getOrPut(n) { n } }
                all += FileRecord(f.path, f.size, f.modified, names)
            }
            val byPackage = HashMap<String, MutableList<FileRecord>>()
            // Within one package, newest jar first, then by path.
            for (f in all.sortedWith(ThenByPath(ByModifiedTime()))) {
                // A jar is listed once under each of its packages.
                for (n in f.names) byPackage.getOrPut(n) { ArrayList() }.add(f)
            }
            // jars keeps reused records before fresh ones and is not sorted. Only the per-package
            // lists are ordered.
            return JarCatalogue(all, byPackage)
        }

        private class FileVisitor(
            private val root: JarRoot,
            private val map: HashMap<String, JarFileInfo>,
        ) : SimpleFileVisitor<Path>() {
            override fun visitFile(file: Path, attrs: BasicFileAttributes) = visitJarFile(file, attrs)

            override fun visitFileFailed(file: Path, exc: IOException) = onFileFailed(file, exc)

            private fun visitJarFile(path: Path, attrs: BasicFileAttributes): FileVisitResult {
                val name = path.fileName.toString()
                // Directories and other non-regular files are ignored, as are source and javadoc
                // jars.
                if (
                    attrs.isRegularFile &&
                    name.endsWith(".jar") &&
                    excludedSuffixes.none { name.endsWith(it) }
                ) {
                    // Jars for which the root reports no artifact are left out.
                    val artifact = root.artifact(path)
                    val fileInfo = JarFileInfo(path, attrs.size(), attrs.lastModifiedTime().toMillis())
                    // One file per artifact: keep the most recently modified one.
                    if (artifact != null) map.merge(artifact, fileInfo) { a, b -> newerOf(a, b) }
                }
                return FileVisitResult.CONTINUE
            }

            /**
             * A file that cannot be read is skipped and the walk goes on.
             */
            private fun onFileFailed(path: Path, e: IOException) = FileVisitResult.CONTINUE

            /** The more recently modified of two jars; on a tie, the one with the greater path. */
            private fun newerOf(a: JarFileInfo, b: JarFileInfo): JarFileInfo =
                if (b.modified > a.modified ||
                    (b.modified == a.modified && b.file > a.file)
                ) b else a
        }

        /** Walks [root]'s directory for jars, keeping the freshest one per artifact. */
        private fun scanJars(root: JarRoot): Collection<JarFileInfo> {
            val best = HashMap<String, JarFileInfo>()
            // A missing or non-directory root yields nothing rather than failing the refresh.
            if (!Files.isDirectory(root.dir)) return emptyList()

            Files.walkFileTree(root.dir, FileVisitor(root, best))
            return best.values
        }

        /** Unique slash-separated package paths of a jar's classes, sorted. */
        private fun listPackages(jar: Path): List<String> =
            try {
                ZipFile(jar.toFile()).use { zip ->
                    val packages = hashSetOf<String>()
                    val e = zip.entries()
                    while (e.hasMoreElements()) {
                        val name = e.nextElement().name
                        val slash = name.lastIndexOf('/')
                        // slash > 0 skips root-level entries and names starting with a slash.
                        // META-INF is skipped, so versioned class copies add no packages. For
                        // example, "com/a/B.class" yields "com/a".
                        if (slash > 0 && name.endsWith(".class") && !name.startsWith("META-INF/")) {
                            packages.add(name.substring(0, slash))
                        }
                    }
                    packages.sorted()
                }
            } catch (e: IOException) {
                // An unreadable jar still gets a record, with no packages. Its size and time are
                // kept, so later refreshes reuse the empty record until the file changes.
                emptyList()
            }

        private class ThenByPath(
            private val comparator: Comparator<FileRecord>,
        ) : Comparator<FileRecord> {
            override fun compare(a: FileRecord, b: FileRecord): Int {
                val byOrder = comparator.compare(a, b)
                // Path is Comparable, so ties resolve the same way on every refresh.
                return if (byOrder != 0) byOrder else compareValues(a.path, b.path)
            }
        }

        // The arguments are swapped so larger modified times, the newer jars, sort first.
        private class ByModifiedTime : Comparator<FileRecord> {
            override fun compare(a: FileRecord, b: FileRecord): Int =
                compareValues(b.modified, a.modified)
        }
    }
}
