/*
 * Builds CompositeTypeSortSource and LibrarySorter directly from provider objects, with no files
 * and no catalogue, so that each rule shows up on a small table.
 */
package app.catalogue

import com.altatix.client.response.TypeSortNamesResponse
import com.altatix.codeindexer.model.ImportedName
import com.altatix.highlighter.LanguageGroup
import com.altatix.highlighter.TypeSort
import com.altatix.highlighter.TypeSortOrigin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals

/** The rules the jobs rest on: what the composite drops, and LibrarySorter's cache. */
class CompositeTypeSortSourceTest {
    /**
     * The !! makes an unknown language fail when the test object is built.
     */
    private val c = LanguageGroup.findByLanguage("c")!!

    private fun provider(vararg tables: Pair<LanguageGroup, TypeSortTable>) = object : TypeGroupProvider {
        override suspend fun loadTypeGroups() = mapOf(*tables)
    }

    @Test
    fun `plain names and names the workspace declares are dropped`() = runBlocking {
        // The workspace declares Shape and ws.Shape, so the library entries with these keys are
        // expected to be removed.
        val workspace = provider(c to TypeSortTable(mapOf("Shape" to TypeSort.ENUM), mapOf("ws.Shape" to TypeSort.ENUM)))
        val libraries = provider(
            c to TypeSortTable(
                mapOf("Shape" to TypeSort.ENUM, "Kind" to TypeSort.ENUM, "Point" to TypeSort.PLAIN),
                mapOf("ws.Shape" to TypeSort.ENUM, "lib.Shape" to TypeSort.ENUM),
            ),
            LanguageGroup.JVM to TypeSortTable(mapOf("Plain" to TypeSort.PLAIN), emptyMap()),
        )
        // The token lambda throws, and the test passes, so getTypeSorts does not ask for tokens.
        val source = CompositeTypeSortSource(
            mapOf(TypeSortOrigin.WORKSPACE to workspace, TypeSortOrigin.LIBRARIES to libraries),
        ) { error("no tokens") }
        val groups = source.getTypeSorts(TypeSortOrigin.LIBRARIES).groups
        // Only the C group is returned. The JVM group held nothing but a plain name, and it is
        // left out rather than returned empty.
        assertEquals(listOf(c.languages), groups.map { it.languages })
        assertEquals(TypeSortNamesResponse(emptyList(), listOf("Kind"), emptyList()), groups.single().names)
        // Kind survives in names, while Shape is dropped as a workspace name and Point as plain.
        // Among the qualified names only lib.Shape is left.
        assertEquals(TypeSortNamesResponse(emptyList(), listOf("lib.Shape"), emptyList()), groups.single().qualified)
    }

    @Test
    fun `library sorter answers a repeat from its cache`() = runBlocking {
        var resolved = 0
        val headers = object : LanguageGroupProvider {
            override fun getLanguageGroup() = c

            override suspend fun resolve(names: List<ImportedName>): TypeSortTable {
                // resolved counts the calls, so the assertions below show when the sorter reused
                // its cached table.
                resolved++
                return TypeSortTable(names.associate { it.qualifier to TypeSort.ENUM }, emptyMap())
            }
        }
        var imports = listOf(ImportedName("c", "a.h", ""), ImportedName("java", "java.util", "List"))
        val sorter = LibrarySorter({ imports }, listOf(headers), CoroutineScope(Dispatchers.Default))
        assertEquals(mapOf("a.h" to TypeSort.ENUM), sorter.loadTypeGroups().getValue(c).byName)
        sorter.loadTypeGroups()
        assertEquals(1, resolved)
        // Reversing the list leaves the C imports the same, and no new resolve happens.
        imports = imports.reversed()
        sorter.loadTypeGroups()
        assertEquals(1, resolved)
        imports = listOf(ImportedName("c", "b.h", ""))
        assertEquals(mapOf("b.h" to TypeSort.ENUM), sorter.loadTypeGroups().getValue(c).byName)
        imports = emptyList()
        // An empty import list gives an empty table without a call to resolve, so the count stays
        // at 2.
        assertEquals(emptyMap(), sorter.loadTypeGroups().getValue(c).byName)
        assertEquals(2, resolved)
    }
}
