package app.catalogue

import com.altatix.codeindexer.model.ImportedName
import com.altatix.highlighter.LanguageGroup
import com.altatix.sourceparser.Language
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Resolves imported Swift modules to a [TypeSortTable].
 *
 * Starting from the imported modules, each module's source files are located
 * and parsed, their type sorts collected, and the submodules they import
 * (modules whose names start with the resolved module's name) are resolved
 * on the next level, up to [MAX_DEPTH] levels.
 */
class SwiftImportCollector(
    private val sourceLocator: SdkLocator,
    private val parser: SourceParser,
) : LanguageGroupProvider {

    /**
     * Construction fails if no group exists for the Swift id.
     */
    private val group: LanguageGroup =
        requireNotNull(LanguageGroup.findByLanguage(Language.SWIFT.id))

    override fun getLanguageGroup(): LanguageGroup = group

    /**
     * @param imports list of imported names whose qualifiers are the modules to resolve.
     */
    override suspend fun resolve(imports: List<ImportedName>): TypeSortTable = coroutineScope {
        val collector = TypeSortCollector()
        val seen = HashSet<String>()
        val searchFn = sourceLocator.createSearchFunction()

        // always include Swift stdlib plus whatever the user imported; levels iterate over newly-discovered modules only
        var current: List<String> = (listOf("Swift") + imports.map { it.qualifier })
            .filter { it.isNotEmpty() }
            .distinct()
        // The first level resolves Swift and the imports, and the second level resolves their
        // submodules. Submodules found on the last level are not resolved.
        repeat(MAX_DEPTH) {
            // seen.add is true only the first time a name appears, so each module is searched once
            // across all levels, even if several modules import it.
            val toResolve = current.filter { seen.add(it) }

            val resolved = toResolve.map { module ->
                async {
                    val paths = searchFn(module)
                    // Files that parse to null add nothing.
                    val summaries = paths.map { p -> async { parser.parse(p, Language.SWIFT) } }
                        .awaitAll().filterNotNull()
                    module to summaries
                }
            }.awaitAll()

            // Type sorts are added only after every search has finished, so the collector is never
            // used from several coroutines at once.
            resolved.forEach { (_, list) -> list.forEach { collector.addAll(it.typeSorts) } }

            // queue the submodules each resolved module imports for the next level
            current = resolved.flatMap { (name, list) ->
                list.flatMap { it.imports }
                    .map { it.module }
                    .filter { it != name && it.startsWith(name) }
            }.distinct()
        }
        collector.build()
    }

    private companion object {
        /** Number of import levels resolved. */
        const val MAX_DEPTH = 2
    }
}
