/*
 * Groups the supplied type names into a type sort table for each language group. A type name is
 * skipped when its language has no group or its kind has no sort. One collector is filled for each
 * group, and then each collector is built into its table.
 */
package app.catalogue

import com.altatix.codeindexer.model.TypeName
import com.altatix.highlighter.LanguageGroup
import com.altatix.highlighter.TypeSort
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

class TypeNameIndexer(
    private val typeNamesSupplier: () -> List<TypeName>
) : TypeGroupProvider {

    override suspend fun loadTypeGroups(): Map<LanguageGroup, TypeSortTable> {
        // runInterruptible runs the blocking supplier on the IO dispatcher, so cancellation can
        // interrupt it.
        val typeNames = runInterruptible(Dispatchers.IO) { fetchTypeNames() }
        val collectors = HashMap<LanguageGroup, TypeSortCollector>()
        for (typeName in typeNames) {
            val group = LanguageGroup.findByLanguage(typeName.language) ?: continue
            val sort = TypeSort.fromKeyword(typeName.kind) ?: continue
            // Dotted qualified name, only when the type has a non-empty package
            val pkg = typeName.pkg?.takeIf { it.isNotEmpty() }
                ?.let { listOf(it, typeName.owner, typeName.name).filter { s -> s.isNotEmpty() }.joinToString(".") }
            // For package a, an empty owner and name T, the qualified name is a.T. A null or empty
            // package passes null instead.
            collectors.getOrPut(group) { TypeSortCollector() }.add(typeName.name, sort, pkg)
        }
        return collectors.mapValues { (_, c) -> c.build() }
    }

    private fun fetchTypeNames(): List<TypeName> = typeNamesSupplier()
}
