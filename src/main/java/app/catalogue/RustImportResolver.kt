package app.catalogue

import com.altatix.codeindexer.model.ImportedName
import com.altatix.highlighter.LanguageGroup
import com.altatix.highlighter.TypeSort
import com.altatix.sourceparser.Language
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * [LanguageGroupProvider] for Rust, keyed on [Language.RUST]'s id.
 *
 * System crates (core/alloc/std) come from the toolchain; third-party crates are taken from
 * the `Cargo.toml` manifests handed back by [fetchManifests].
 */
class RustImportResolver(
    private val fetchManifests: suspend () -> List<String>,
    private val locator: RustSourceLocator,
    private val parser: SourceParser,
) : LanguageGroupProvider {

    /**
     * Throws at construction if no group is registered for the Rust id.
     */
    private val group: LanguageGroup = requireNotNull(LanguageGroup.findByLanguage(Language.RUST.id))

    override fun getLanguageGroup(): LanguageGroup = group

    /**
     * The standard library followed by the distinct, sorted package names declared across the
     * project's dependency sources.
     */
    override suspend fun getNames(): List<String> {
        val sources = fetchManifests()
        // With no dependency source, not even the standard library entry is listed.
        if (sources.isEmpty()) return emptyList()
        val stdNames = listOf("the standard library")
        val dependencyNames = sources.flatMap { CargoDependencies.dependencyPackageNames(it) }
            .distinct()
            .sorted()
        return stdNames + dependencyNames
    }

    private fun rootSegment(qualifier: String): String? {
        // For example, "::std::io" and "std::io" both give "std"; "self::x" and an empty qualifier
        // give null.
        val segment = qualifier.removePrefix("::").substringBefore("::")
        return segment.takeIf { it.isNotEmpty() && it !in reservedPathRoots }
    }

    override suspend fun resolve(imports: List<ImportedName>): TypeSortTable = coroutineScope {
        val sources = fetchManifests()
        val importedRoots = imports.mapNotNull { rootSegment(it.qualifier) }.toSet()
        // Still resolve even without a dependency source — a file that only uses core/alloc/std
        // has no dependency file to fetch, but the toolchain's own sources are still worth indexing.
        if (sources.isEmpty() && importedRoots.isEmpty()) return@coroutineScope TypeSortTable.empty

        // Maps crate name to package name; when several sources declare the same crate, the later
        // source's entry wins.
        val declaredCrates = sources.map { CargoDependencies.parseDependencyMap(it) }.fold(mutableMapOf<String, String>()) { acc, deps -> acc.putAll(deps); acc }

        // Every declared crate, plus imported roots that are neither sysroot crates nor declared.
        val neededCargoRoots = buildSet {
            addAll(declaredCrates.values)
            addAll(importedRoots.filterNot { it in stdCrateNames || it in declaredCrates })
        }

        val toolchainSources = locator.findToolchainSources()
        val crateSources = locator.findCrateSources(neededCargoRoots)
        // Every file is parsed concurrently under this coroutineScope; an exception from any parse
        // fails the whole table build, while a null result only skips that file.
        val indexed = (toolchainSources.entries + crateSources.entries).flatMap { (crate, paths) -> paths.map { crate to async { parser.parse(it) } } }
        val strict = TypeSortCollector()
        val perCrate = HashMap<String, TypeSortCollector>()
        for ((crate, deferred) in indexed) {
            val module = deferred.await() ?: continue
            strict.addAll(module.typeSorts)
            perCrate.getOrPut(crate) { TypeSortCollector() }.addAll(module.typeSorts)
            // core and alloc are also reachable through std.
            if (crate == "core" || crate == "alloc") {
                perCrate.getOrPut("std") { TypeSortCollector() }.addAll(module.typeSorts)
            }
        }

        val strictByName = HashMap<String, Map<String, TypeSort>>()
        for ((crate, collector) in perCrate) {
            strictByName[crate] = collector.build().byName
        }

        // Package names may be declared with dashes while their crate is found under the
        // underscored name — alias both so lookups from an import path still resolve.
        for ((crateName, packageName) in declaredCrates) {
            val normalized = packageName.replace('-', '_')
            if (crateName != normalized) {
                // putIfAbsent keeps a crate already indexed under that name; e.g. package
                // "foo-bar" with crate "fb" lets "fb" resolve to the symbols found under
                // "foo_bar".
                strictByName[normalized]?.let { strictByName.putIfAbsent(crateName, it) }
            }
        }

        // Resolve each import's qualifier root to its crate and add the member symbol under its
        // qualified name.
        for (imported in imports) {
            // Wildcard and nameless imports have no single symbol to look up.
            if (imported.name.isEmpty() || imported.name == "*") continue
            if (imported.qualifier.isEmpty()) continue
            val symbols = strictByName[rootSegment(imported.qualifier) ?: continue] ?: continue
            val sort = symbols[imported.name] ?: continue
            // Keyed as qualifier plus "." plus name, e.g. "std::collections.HashMap".
            strict.addAlias("${imported.qualifier}.${imported.name}", sort)
            // A non-empty alias is recorded as its own entry as well.
            imported.alias?.takeIf { it.isNotEmpty() }?.let { strict.add(it, sort) }
        }

        return@coroutineScope strict.build()
    }

    companion object {
        // Path keywords that can start a path, not crate names.
        private val reservedPathRoots = setOf("crate", "self", "super")
        // Sysroot crates, resolved from the toolchain rather than the dependency source.
        private val stdCrateNames = setOf("core", "alloc", "std")
    }
}
