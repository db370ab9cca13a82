package app.catalogue

import com.altatix.highlighter.TypeSort

/**
 * Collects a name→[TypeSort] map in two tiers:
 *  - [add] binds a name and, when given, an alias for it;
 *  - [addAlias] binds an alias alone.
 * Conflicting sorts for the same name fall back to [TypeSort.PLAIN]; a PLAIN sort
 * is never recorded as an alias.
 */
internal class TypeSortCollector {

    private val byName = HashMap<String, TypeSort>()
    private val byAlias = HashMap<String, TypeSort>()

    /**
     * Bind [name] to [sort] in the name tier, plus [qualifiedName] in the alias tier
     * when it is given and [sort] is not PLAIN.
     */
    fun add(name: String, sort: TypeSort, qualifiedName: String? = null) {
        // A differing later sort turns the name PLAIN for good; CLASS then ENUM gives PLAIN.
        byName.merge(name, sort) { a, b -> if (a == b) a else TypeSort.PLAIN }
        // The alias tier is last-write-wins, with no PLAIN fallback.
        if (qualifiedName != null && sort != TypeSort.PLAIN) byAlias[qualifiedName] = sort
    }

    /** Bind [qualifiedName] to [sort] in the alias tier unless [sort] is PLAIN. */
    fun addAlias(qualifiedName: String, sort: TypeSort) {
        if (sort != TypeSort.PLAIN) byAlias[qualifiedName] = sort
    }

    fun addAll(sorts: Map<String, TypeSort>) {
        for ((name, sort) in sorts) add(name, sort)
    }

    /**
     * On duplicate keys the entry from other wins, with no PLAIN fallback.
     */
    operator fun plus(other: TypeSortCollector): TypeSortTable =
        TypeSortTable(byName + other.byName, byAlias + other.byAlias)

    /**
     * Copies, so later adds do not change the built table.
     */
    fun build(): TypeSortTable = TypeSortTable(byName.toMap(), byAlias.toMap())
}
