package app.catalogue

import com.altatix.highlighter.TypeSort

/**
 * A type-name → [TypeSort] table in two tiers: [byName] is keyed by type name,
 * and [byAlias] is keyed by the alias names recorded alongside them.
 */
class TypeSortTable(
    val byName: Map<String, TypeSort>,
    val byAlias: Map<String, TypeSort>
) {
    companion object {
        /**
         * Shared table with both tiers empty, so every lookup misses.
         */
        val empty: TypeSortTable = TypeSortTable(emptyMap(), emptyMap())
    }
}
