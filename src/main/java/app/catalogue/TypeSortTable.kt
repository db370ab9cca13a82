package app.catalogue

import com.altatix.highlighter.TypeSort

/**
 * A type-name → [TypeSort] table in two tiers: [getByName] is keyed by type name,
 * and [getByAlias] is keyed by the alias names recorded alongside them.
 */
class TypeSortTable(
    private val byName: Map<String, TypeSort>,
    private val byAlias: Map<String, TypeSort>
) {
    val getByName: Map<String, TypeSort> get() = byName
    val getByAlias: Map<String, TypeSort> get() = byAlias

    companion object {
        /**
         * Shared table with both tiers empty, so every lookup misses.
         */
        val empty: TypeSortTable = TypeSortTable(emptyMap(), emptyMap())
    }
}
