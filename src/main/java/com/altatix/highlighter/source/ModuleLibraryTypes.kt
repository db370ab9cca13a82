/*
 * Builds a type-sort table for a list of imported names. It groups the names by module, finds each
 * module's source files, and then either walks imports breadth-first until the requested names
 * turn up or reads every type of the module for kept wildcard imports. The resolve method drives
 * the work: it lists the workspace files once, runs one coroutine per module under a semaphore,
 * and merges the per-module results into one collector. Subclasses supply file listing, module
 * lookup and import resolution, and all parsing goes through the shared parser.
 */
package com.altatix.highlighter.source

import app.catalogue.LanguageGroupProvider
import app.catalogue.SourceParser
import app.catalogue.TypeSortCollector
import app.catalogue.TypeSortTable
import com.altatix.codeindexer.model.ImportedName
import com.altatix.highlighter.TypeSort
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import java.nio.file.Path

/**
 * Shared core for library types whose imported names resolve to source files of the workspace.
 * Subclasses supply how their files are found; walking transitive imports and building the
 * [TypeSortTable] lives here.
 */
internal abstract class ModuleLibraryTypes(
    private val parser: SourceParser,
) : LanguageGroupProvider {
    /** Every source file that imports are resolved against. */
    protected abstract suspend fun listSourceFiles(): List<Path>

    /** Source files of the module [name]; empty when there are none. */
    protected abstract suspend fun findPaths(files: List<Path>, name: String): List<Path>

    /** Files an import of [module] in [file] resolves to, in order. */
    protected abstract suspend fun resolveImport(files: List<Path>, file: Path, module: String): List<Path>

    /**
     * Whether a `*` (wildcard) imported name is kept, so the module contributes all of its
     * types under its name or alias. Off by default.
     */
    protected open val keepWildcards: Boolean get() = false

    /** Reads [files] through [parser] and merges their type sorts. */
    private suspend fun readTypes(files: List<Path>): Map<String, TypeSort> {
        val collector = TypeSortCollector()
        for (file in files) {
            // A file the parser returns null for adds nothing, and each path is made absolute and
            // normalized before parsing.
            val summary = parser.parse(file.toAbsolutePath().normalize()) ?: continue
            collector.addAll(summary.typeSorts)
        }
        return collector.build().byName
    }

    /**
     * Walks imports transitively from [start] until every [wanted] name has a type sort,
     * visiting at most [MAX_VISITED] files.
     */
    private suspend fun walkImports(files: List<Path>, start: List<Path>, wanted: Set<String>): Map<String, TypeSort> {
        val collector = TypeSortCollector()
        val remaining = wanted.toMutableSet()
        val visited = HashSet<Path>()
        val queue = ArrayDeque(start)

        // The walk stops when the queue empties, when every wanted name is found, or once
        // MAX_VISITED distinct files have been recorded, including files that failed to parse.
        while (queue.isNotEmpty() && remaining.isNotEmpty() && visited.size < MAX_VISITED) {
            val file = queue.removeFirst().toAbsolutePath().normalize()
            // Paths are normalized before this check, so a file reached again through cycles or
            // repeated imports is dequeued but not parsed twice.
            if (!visited.add(file)) continue
            val summary = parser.parse(file) ?: continue

            // The loop iterates wanted rather than remaining, so a later file that also defines an
            // already found name adds it to the collector again.
            for (name in wanted) {
                val sort = summary.typeSorts[name] ?: continue
                collector.add(name, sort)
                remaining.remove(name)
            }

            for (import in summary.imports) {
                // Only wildcard imports, or imports naming something still missing, are followed.
                // For example, with wanted {A, B} and A already found, an import of B is queued
                // but an import of A is not.
                if (import.name == "*" || import.name in remaining) {
                    queue.addAll(resolveImport(files, file, import.module))
                }
            }
        }
        return collector.build().byName
    }

    final override suspend fun resolve(imports: List<ImportedName>): TypeSortTable = coroutineScope {
        val files = listSourceFiles()
        // With no source files nothing can resolve, so no module work is started.
        if (files.isEmpty()) return@coroutineScope TypeSortTable.empty

        val semaphore = Semaphore(IMPORT_WALK_CONCURRENCY)

        data class ModuleRequest(
            val module: String,
            val wanted: Set<String>,
            val aliases: Map<String, Set<String>>,
            val wildcards: List<ImportedName>,
        )

        // Empty and `*` names never enter wanted, and aliases keep only non-empty aliases per
        // name. A module left with no specific names and no kept wildcards yields no request.
        val requests = imports
            .groupBy { it.qualifier }
            .mapNotNull { (module, names) ->
                val specific = names.filter { it.name.isNotEmpty() && it.name != "*" }
                val wanted = specific.map { it.name }.toSet()
                val aliases = specific.groupBy { it.name }
                    .mapValues { (_, list) -> list.mapNotNull { it.alias }.filter { it.isNotEmpty() }.toSet() }
                // Keep `*` only when wildcards are opted in (see keepWildcards).
                val wildcards = if (keepWildcards) names.filter { it.name == "*" } else emptyList()
                if (wanted.isEmpty() && wildcards.isEmpty()) null
                else ModuleRequest(module, wanted, aliases, wildcards)
            }

        data class ModuleSymbols(
            val moduleName: String,
            val types: Map<String, TypeSort>,
            val aliases: Map<String, Set<String>>,
            val imports: List<ImportedName>,
            val extraTypes: Map<String, TypeSort>,
        )

        val moduleSymbols = requests.map { (module, wanted, aliases, wildcards) ->
            async {
                // The acquire sits inside async, so at most IMPORT_WALK_CONCURRENCY modules do
                // lookups at once, and the finally block releases the permit even on the early
                // null return.
                semaphore.acquire()
                try {
                    val paths = findPaths(files, module)
                    // A module without files returns null, which the merge loop skips.
                    if (paths.isEmpty()) return@async null
                    val types = if (wanted.isEmpty()) emptyMap<String, TypeSort>()
                    else walkImports(files, paths, wanted)

                    val readTypes = if (wildcards.isEmpty()) emptyMap<String, TypeSort>()
                    else readTypes(paths)

                    ModuleSymbols(module, types, aliases, wildcards, readTypes)
                } finally {
                    semaphore.release()
                }
            }
        }.awaitAll()

        val collector = TypeSortCollector()
        val wildcardCollector = TypeSortCollector()
        for (symbols in moduleSymbols) {
            if (symbols == null) continue
            for ((name, sort) in symbols.types) {
                // A `default` name is registered only as the alias "m.default" for module m. Any
                // other name is added under its bare name with "m.Name" as the third argument, and
                // each alias of it is added too.
                if (name == "default") collector.addAlias("${symbols.moduleName}.$name", sort)
                else collector.add(name, sort, "${symbols.moduleName}.$name")
                symbols.aliases[name]?.forEach { alias -> collector.add(alias, sort) }
            }

            if (symbols.imports.isNotEmpty()) {
                val prefixes = buildSet {
                    // Wildcard types get the module name as a prefix only if some `*` import has
                    // no alias, and also each non-empty alias. For example, `*` as ui from module
                    // m yields only ui.Button.
                    if (symbols.imports.any { it.alias.isNullOrEmpty() }) {
                        add(symbols.moduleName)
                    }
                    addAll(symbols.imports.mapNotNull { it.alias?.takeIf { a -> a.isNotEmpty() } })
                }
                for ((name, sort) in symbols.extraTypes) {
                    for (prefix in prefixes) {
                        wildcardCollector.add("$prefix.$name", sort)
                    }
                }
            }
        }
        // Wildcard entries are merged last, as aliases, after every directly imported name.
        wildcardCollector.build().byName.forEach { (k, v) -> collector.addAlias(k, v) }
        return@coroutineScope collector.build()
    }

    companion object {
        /**
         * Upper bound on modules resolved at the same time.
         */
        private const val IMPORT_WALK_CONCURRENCY = 16
        /**
         * Cap on distinct files recorded per walkImports call.
         */
        private const val MAX_VISITED = 300
    }
}
