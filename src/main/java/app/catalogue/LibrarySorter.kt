/*
 * Builds a type sort table for each language-group source from imported names, caching each table
 * under a content hash. Both entry points read the imports once on the IO dispatcher, group them
 * by language group and resolve all sources concurrently through computeSort. loadTypeGroups waits
 * and returns a map, while typeGroupFlow emits each pair as soon as it is ready. The cache holds
 * at most 16 tables for ten minutes.
 */
package app.catalogue

import com.altatix.cache.MemoryPolicy
import com.altatix.codeindexer.model.ImportedName
import com.altatix.highlighter.LanguageGroup
import java.security.MessageDigest
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow

class LibrarySorter(
    private val nameProvider: () -> List<ImportedName>,
    private val sources: List<LanguageGroupProvider>,
    scope: CoroutineScope,
    ticker: (() -> Long)? = null,
) : TypeGroupProvider {
    // Sort tables keyed by a SHA-256 of the group, its imports and the provider's own names.
    private val cache: ResultCache<String, TypeSortTable> =
        ResultCache(
            scope,
            MemoryPolicy(maxEntries = 16, expireAfter = CACHE_TTL),
            ticker = ticker,
        )

    override suspend fun loadTypeGroups(): Map<LanguageGroup, TypeSortTable> =
        coroutineScope {
            // With no sources, nameProvider is never called.
            if (sources.isEmpty()) return@coroutineScope emptyMap()
            val imports = runInterruptible(Dispatchers.IO) { nameProvider() }
            val byGroup =
                imports
                    .groupBy { LanguageGroup.findByLanguage(it.language) }
            sources.map { sr -> async { sr.languageGroup to computeSort(sr, byGroup) } }.awaitAll().toMap()
        }

    override fun typeGroupFlow(): Flow<Pair<LanguageGroup, TypeSortTable>> =
        channelFlow {
            if (sources.isEmpty()) return@channelFlow
            val imports = runInterruptible(Dispatchers.IO) { nameProvider() }
            val byGroup = imports.groupBy { LanguageGroup.findByLanguage(it.language) }
            for (sr in sources) {
                // Each source sends from its own coroutine, so pairs arrive in completion order,
                // not source order.
                launch { send(sr.languageGroup to computeSort(sr, byGroup)) }
            }
        }

    private suspend fun computeSort(
        sr: LanguageGroupProvider,
        byLanguage: Map<LanguageGroup?, List<ImportedName>>,
    ): TypeSortTable {
        val mine = byLanguage[sr.languageGroup].orEmpty()
        val extra = sr.getNames()
        // A source with neither imports nor its own names gets the shared empty table without
        // hashing or caching.
        if (mine.isEmpty() && extra.isEmpty()) return TypeSortTable.empty
        val key = cacheKey(sr.languageGroup, mine, extra)
        // resolve sees only the imports; the extra names only change the key, so changing them
        // forces a fresh resolve.
        return cache.get(key) { sr.resolve(mine) }
    }

    fun register(registry: ProviderRegistry) {
        registry.register("Library type sorts", cache)
    }

    private fun cacheKey(
        group: LanguageGroup,
        imports: List<ImportedName>,
        extraNames: List<String>,
    ): String {
        val md = MessageDigest.getInstance("SHA-256")
        md.update(group.id.toByteArray())
        // Sorting makes the key independent of import order.
        imports
            .map { "\n${it.language} ${it.qualifier} ${it.name} ${it.alias.orEmpty()}" }
            .sorted()
            .forEach { md.update(it.toByteArray()) }
        // The double newline keeps extra names distinct from import entries.
        extraNames.sorted().forEach { md.update("\n\n$it".toByteArray()) }
        // Gives 64 lowercase hex characters.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    companion object {
        private val CACHE_TTL = Duration.ofMinutes(10)
    }
}
