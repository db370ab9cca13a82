package app.catalogue

import com.altatix.cache.DiskPolicy
import com.altatix.cache.MemoryPolicy
import com.altatix.highlighter.TypeSort
import com.altatix.highlighter.source.ModuleImport
import com.altatix.highlighter.source.SourceStamp
import com.altatix.sourceparser.Language
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/**
 * The catalogue's [SourceParser]: per file, its package, the sorts of its top-level types
 * and its qualified imports.
 *
 * The answers are cached in memory, keyed by a [SourceStamp] of the file, so an unchanged
 * file is parsed once. When the host supplies storage, the whole answer is also kept on
 * disk, keyed by the file's path, size and last-modified time.
 *
 * @param scope the scope that owns the memory layer.
 * @param now overridable clock for the memory layer.
 */
internal class SourceTypeCache(
    scope: CoroutineScope,
    now: (() -> Long)? = null,
) : SourceParser {

    /** In-memory layer: answers stay for an hour. */
    private val memoryCache = ResultCache<SourceStamp, ModuleSummary>(
        scope,
        MemoryPolicy(50_000, memoryTtl),
        now,
    )

    /** The persisted layer, attached when the host plugged durable storage in. */
    @Volatile
    private var diskCache: DiskStore? = null

    /** Registers the memory layer under the "Library source types" heading, and the disk
     * layer too when the host supplied storage: without a factory the answers live in
     * memory alone. */
    fun register(registry: ProviderRegistry, factory: DiskStoreFactory?) {
        registry.register("Library source types", memoryCache)
        factory?.create("Library source types \u00b7 on disk", 13, DiskPolicy(diskTtl))
            ?.let { diskStore ->
                diskCache = diskStore
                registry.register("Library source types \u00b7 on disk", diskStore)
            }
    }

    override suspend fun parse(path: Path, language: Language?): ModuleSummary? {
        // Without a given language it is guessed from the file name alone.
        val resolvedLanguage = language
            ?: Language.fromFileName(path.fileName.toString()) { "" }
            ?: return null
        // Reading attributes blocks, so it runs on the IO dispatcher. Directories, other
        // non-regular files and unreadable paths yield null and are not parsed.
        val stamp = runInterruptible(Dispatchers.IO) { stampOf(path) } ?: return null
        // Files above 8 MiB are not parsed.
        if (stamp.size > MAX_PARSE_BYTES) return null
        return try {
            memoryCache.get(stamp) {
                // The volatile field is read once so that a concurrent register cannot attach a
                // store halfway through this load.
                val disk = diskCache
                // Path, size and modified time form the key, so any change to the file's size or
                // modification time misses the old entry. The store also namespaces keys by
                // language id.
                val key = disk?.let { "${stamp.path}|${stamp.size}|${stamp.modified}" }
                val cached = if (disk != null && key != null) {
                    runInterruptible(Dispatchers.IO) { cachedSummary(disk, resolvedLanguage, key) }
                } else {
                    null
                }
                // A disk hit fills the memory layer without reading the source file.
                if (cached != null) return@get cached
                val summary = withContext(SourceParsing.context()) { parseFile(path, resolvedLanguage) }
                if (disk != null && key != null) {
                    runInterruptible(Dispatchers.IO) { writeSummary(disk, resolvedLanguage, key, summary) }
                }
                summary
            }
        } catch (_: IOException) {
            // A file that cannot be read is simply not highlighted.
            null
        }
    }

    /** Size, path and last-modified time of a regular file; null otherwise or when unreadable. */
    private fun stampOf(path: Path): SourceStamp? = try {
        val attributes = Files.readAttributes(path, BasicFileAttributes::class.java)
        // A path that is not a regular file gets no stamp, so parse returns null for it.
        if (!attributes.isRegularFile) null
        else SourceStamp(path, attributes.size(), attributes.lastModifiedTime().toMillis())
    } catch (_: IOException) {
        null
    }

    /** The package, the types' sorts and the imports from one walk of the file. */
    private fun parseFile(path: Path, language: Language): ModuleSummary {
        val source = String(Files.readAllBytes(path), Charsets.UTF_8)
        val file = TypeFileParser.parse(language, source)
        val sorts = TypeSortCollector()
        for (type in file.types) {
            // Nested types are skipped unless the parse had errors.
            if (!file.hasError && type.owner.isNotEmpty()) continue
            val sort = TypeSort.fromKeyword(type.kind) ?: continue
            sorts.add(type.name, sort)
        }
        return ModuleSummary(
            packageName = file.pkg,
            typeSorts = sorts.build().byName,
            imports = file.imports
                .mapNotNull { ref ->
                    val qualifier = ref.qualifier ?: return@mapNotNull null
                    ModuleImport(qualifier, ref.name)
                },
        )
    }

    /** The answer one path persisted: null on any miss, including bytes the codec
     * cannot read and a throwing store, so the file is simply parsed. */
    private fun cachedSummary(disk: DiskStore, language: Language, key: String): ModuleSummary? =
        try {
            // A miss in the store and undecodable bytes both come back as null here.
            disk.read(language.id, key)?.let(::decode)
        } catch (_: Throwable) {
            null
        }

    /** Persists the answer, best effort (a failed write just re-parses later). */
    private fun writeSummary(disk: DiskStore, language: Language, key: String, summary: ModuleSummary) {
        try {
            disk.write(language.id, key, encode(summary))
        } catch (_: Throwable) {
            // The write is an optimisation with no result: it is skipped, not reported.
        }
    }

    /**
     * The byte form of one file's answer. Malformed bytes decode as null, never throw.
     */
    companion object Codec {
        /** How long an answer stays in memory. */
        private val memoryTtl: Duration = Duration.ofHours(1)

        /** How long an answer stays on disk. */
        private val diskTtl: Duration = Duration.ofDays(30)

        /**
         * This is 8 × 1024 × 1024 bytes, checked against the stamp's size before the file is read.
         */
        private const val MAX_PARSE_BYTES = 8_388_608L

        fun encode(summary: ModuleSummary): ByteArray {
            val buffer = ByteArrayOutputStream()
            DataOutputStream(buffer).use { out ->
                out.writeBoolean(summary.packageName != null)
                summary.packageName?.let { out.writeUTF(it) }
                out.writeInt(summary.typeSorts.size)
                for ((name, sort) in summary.typeSorts) {
                    out.writeUTF(name)
                    // The sort is stored by ordinal, so persisted answers depend on the order of
                    // TypeSort's entries. New entries appended at the end leave old bytes
                    // readable, while reordering would silently remap them.
                    out.writeByte(sort.ordinal)
                }
                out.writeInt(summary.imports.size)
                for (import in summary.imports) {
                    out.writeUTF(import.module)
                    out.writeUTF(import.name)
                }
            }
            return buffer.toByteArray()
        }

        fun decode(bytes: ByteArray): ModuleSummary? = try {
            DataInputStream(ByteArrayInputStream(bytes)).use { input ->
                val packageName = if (input.readBoolean()) input.readUTF() else null
                val sortCount = readCount(input)
                val entries = TypeSort.entries
                val sorts = LinkedHashMap<String, TypeSort>(sortCount)
                repeat(sortCount) {
                    val name = input.readUTF()
                    // readUnsignedByte yields 0 to 255, so only the upper bound needs checking.
                    val ordinal = input.readUnsignedByte()
                    // Sorts with an unknown ordinal are dropped.
                    if (ordinal < entries.size) sorts[name] = entries[ordinal]
                }
                val importCount = readCount(input)
                val imports = ArrayList<ModuleImport>(importCount)
                repeat(importCount) {
                    val module = input.readUTF()
                    val name = input.readUTF()
                    imports.add(ModuleImport(module, name))
                }
                ModuleSummary(packageName, sorts, imports)
            }
        } catch (_: IOException) {
            null
        }

        /** Reads an entry count; each entry takes at least two bytes, so a count larger
         * than the remaining bytes could hold is corrupt. */
        private fun readCount(input: DataInputStream): Int {
            val count = input.readInt()
            // ByteArrayInputStream reports exactly the bytes left, and every entry needs at least
            // a two-byte string length, so 10 bytes left allow a count of at most 5. This keeps a
            // corrupt count from sizing the collections below.
            return count.takeIf { it in 0..(input.available() / 2) }
                ?: throw IOException("A count the bytes cannot hold")
        }
    }
}
