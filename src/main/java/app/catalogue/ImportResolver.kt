package app.catalogue

import com.altatix.codeindexer.model.ImportedName
import com.altatix.highlighter.LanguageGroup
import com.altatix.highlighter.TypeSort
import com.altatix.highlighter.jvm.ClassName
import com.altatix.sourceparser.Language

/**
 * Resolves import types in source file.
 *
 * Chains multiple [TypeSortLookup]s in order. Each lookup is only asked for the types
 * that the earlier lookups did not find.
 */
class ImportResolver(
    private val resolvers: List<TypeSortLookup>
) : LanguageGroupProvider {
    override fun getLanguageGroup(): LanguageGroup = LanguageGroup.JVM

    /**
     * Named imports are resolved through [resolveTypes] and recorded under their name and,
     * if present, their alias.
     *
     * Wildcard import: only the qualifier is known, never the type itself. Every wildcard-import
     * qualifier plus every default package (`java.lang.*`, and the `kotlin.*` packages when a
     * source is Kotlin) is passed to every resolver, and all types they report are collected.
     * The named imports are then added on top of those.
     */
    override suspend fun resolve(imports: List<ImportedName>): TypeSortTable {
        val resolved = TypeSortCollector()
        val names = resolveTypes(imports)
        names.forEach { (imported, sort) ->
            resolved.add(imported.name, sort, "${imported.qualifier}.${imported.name}")
            // An empty alias is skipped, so only non-empty aliases get an entry.
            imported.alias?.takeIf { alias -> alias.isNotEmpty() }?.let { alias -> resolved.add(alias, sort) }        // record alias with same TypeSort
        }
        val wildcards = imports
            .filter { it.name == "*" }
            .map { it.qualifier.replace('.', '/') }
        // Kotlin default packages are added if any import comes from a Kotlin source.
        val languages = imports.map(ImportedName::language).toSet()
        val packages = wildcards + defaultPackagesFor(languages)
        val wildcardSorts = TypeSortCollector()
        resolvers.forEach { resolver ->
            resolver.lookupNestedTypeSorts(packages)
                .values.forEach { sorts -> wildcardSorts.addAll(sorts) }
        }
        return wildcardSorts + resolved
    }

    /**
     * Resolves named import types into their [TypeSort]. Types that no resolver knows are
     * retried as nested classes when their last package segment looks like a class name.
     */
    private suspend fun resolveTypes(imports: List<ImportedName>): Map<ImportedName, TypeSort> {
        val names = HashMap<ImportedName, TypeSort>() // ImportedName to TypeSort
        var notFound = imports
            .filter { it.name != "*" && it.name.firstOrNull()?.isUpperCase() == true }           // only Type is important to us
            .groupBy { ClassName(it.qualifier.replace('.', '/'), it.name) }
        while (notFound.isNotEmpty()) {
            var knownNotFound = notFound.keys
            for (resolver in resolvers) {
                // Stops asking further resolvers once every name in this round is found.
                if (knownNotFound.isEmpty()) break              // no need to call resolver if there's nothing to look up
                val found = resolver.lookupTypeSorts(knownNotFound)
                found.forEach { (ty, sort) ->
                    val imports = notFound.getValue(ty)
                    imports.forEach { names[it] = sort }
                }
                // Later resolvers receive only the names that earlier ones did not report.
                knownNotFound = knownNotFound - found.keys      // keep only names this resolver doesn't know about
            }
            // Each round strips one package segment, so the loop ends once no leftover has an
            // upper-case last segment. For example, `java/util/Map` + `Entry` is retried as
            // `java/util` + `Map$Entry`. The sort found is still stored under the original
            // imports.
            notFound = knownNotFound.mapNotNull { ty ->
                outerClass(ty)?.let { outer -> outer to notFound.getValue(ty) }
            }.toMap()                                           // if there's any OuterClass add it to the loop
        }
        return names
    }

    /**
     * Treats the last package segment as an outer class when it starts with an upper-case
     * letter, e.g. `java/util/Map` + `Entry` becomes `java/util` + `Map$Entry`.
     * Returns null otherwise.
     */
    private fun outerClass(name: ClassName): ClassName? {
        val pkgCut = name.pkg.lastIndexOf('/')
        val clsCut = name.pkg.substring(pkgCut+1)               // last package segment
        // A package with no '/' gives null, so a single-segment package is never split into an
        // outer class.
        return if (pkgCut < 0 || clsCut.firstOrNull()?.isUpperCase() != true) null else {
            val pkg = name.pkg.substring(0, pkgCut)
            val cls = "$clsCut\$${name.name}"
            ClassName(pkg, cls)
        }
    }

    /**
     * Gives default packages list for different languages.
     * [Language.JAVA] and [Language.KOTLIN] has different implicit import list.
     */
    private fun defaultPackagesFor(languages: Set<String>): List<String> {
        val kotlin = languages.contains(Language.KOTLIN.id)
        return if (!kotlin) defaultPackages else defaultPackages + kotlinPackages
    }

    companion object {
        /** java.lang is implicitly imported by every JVM source file. */
        private val defaultPackages = listOf("java/lang")
        /** kotlin.* packages are implicitly imported by every Kotlin source file. */
        private val kotlinPackages = listOf(
            "kotlin",
            "kotlin/annotation",
            "kotlin/collections",
            "kotlin/comparisons",
            "kotlin/io",
            "kotlin/ranges",
            "kotlin/sequences",
            "kotlin/text",
            "kotlin/jvm",
        )
    }
}
