package app.catalogue

import com.altatix.codeindexer.model.ImportedName
import com.altatix.highlighter.LanguageGroup
import com.altatix.highlighter.TypeSort
import com.altatix.sourceparser.Language
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Builds the `TypeSortTable` for a Go source file from the `TypeSort`s of the
 * packages it imports. Package files are located through [GoSourceScanner] and
 * parsed concurrently with [SourceParser].
 */
class GoImportResolver(
    private val pathIndex: GoSourceScanner,
    private val sourceFileReader: SourceParser,
) : LanguageGroupProvider {
    /**
     * Construction throws if no group exists for the Go id.
     */
    private val group: LanguageGroup =
        requireNotNull(LanguageGroup.findByLanguage(Language.GO.id))

    override fun getLanguageGroup(): LanguageGroup = group

    override suspend fun resolve(
        imports: List<ImportedName>,
    ): TypeSortTable = coroutineScope {
        // Imports grouped by their (non-empty) import path.
        val groupedImports = imports
            .filter { it.qualifier.isNotEmpty() }
            .groupBy { it.qualifier }

        // One async parse job per package file found for each import path,
        // then await each package's files.
        val pathIndexMap =
            pathIndex.findPackageFiles(groupedImports.keys.toList())
        // Every job starts before any is awaited, so files from all packages parse concurrently. A
        // path with no files gets an empty job list.
        val parseJobs = groupedImports.keys.map { pkg ->
            val files = pathIndexMap[pkg] ?: emptyList()
            pkg to files.map { file ->
                async { sourceFileReader.parse(file) }
            }
        }
        // A throwing parse cancels the other jobs and fails resolve. Null results are dropped.
        val parsedSources = parseJobs.map { (pkg, jobs) ->
            pkg to jobs.awaitAll().filterNotNull()
        }

        val collector = TypeSortCollector()
        // Effective prefix key -> the (import path, sort) candidates it was recorded for.
        val attrib = HashMap<String, MutableList<Pair<String, TypeSort>>>()
        // For example, two files declaring "foo" and two declaring nothing under path "x/bar" tie
        // 2–2, and "bar" wins. A package with no parsed files is skipped.
        for ((pkg, sources) in parsedSources) {
            // Path leaf: the package's implicit name when the files declare none.
            val pathLeaf = pkg.substringAfterLast('/')

            // Group sources by their declared package name; the largest group
            // wins, and on a tie the path leaf is preferred.
            val packageGroup = sources
                .groupBy { it.packageName ?: pathLeaf }
                .maxWithOrNull(
                    compareBy({ it.value.size }, { it.key == pathLeaf })
                )
                ?: continue
            val (pkgName, pkgSources) = packageGroup

            // Prefixes the package is reachable through: the package name when
            // any import of it has no alias, plus every non-empty alias.
            val importedNames = groupedImports[pkg].orEmpty()
            // The set keeps a prefix once when several imports share it.
            val defaultPrefixes: Set<String> = buildSet {
                if (importedNames.any { it.alias.isNullOrEmpty() }) add(pkgName)
                importedNames.mapNotNullTo(this) { it.alias?.takeIf(String::isNotEmpty) }
            }

            // Only exported (upper-case) names are reachable from other packages.
            for (source in pkgSources) {
                for ((name, sort) in source.typeSorts) {
                    if (name.first().isUpperCase()) {
                        for (prefix in defaultPrefixes) {
                            val effective = "$prefix.$name"
                            collector.add(effective, sort)
                            // Every candidate is recorded, so two import paths reached through the
                            // same prefix both land on one key.
                            attrib.getOrPut(effective) { mutableListOf() }
                                .add(pkg to sort)
                        }
                    }
                }
            }
        }

        val built = collector.build()

        // Keys that resolved to a specific sort are kept as they are; keys that
        // collapsed to PLAIN are re-keyed under each recorded import path.
        val typeSorts = TypeSortCollector()
        for ((key, sort) in built.byName) {
            if (sort != TypeSort.PLAIN) {
                typeSorts.addAlias(key, sort)
            } else {
                // Keys have the form "prefix.Name", and a Go prefix holds no dot. So "http.Client"
                // yields "Client", which is then re-keyed as, say, "net/http.Client" with that
                // candidate's own sort.
                val typeName = key.substringAfterLast('.')
                for ((pkg, s) in attrib[key].orEmpty()) {
                    typeSorts.addAlias("$pkg.$typeName", s)
                }
            }
        }
        typeSorts.build()
    }

}
