package com.altatix.highlighter

/**
 * The kind of type-like container an entity is, for cross-type grouping (e.g. "is this an interface,
 * an enum, or a plain class").
 */
enum class TypeSort {
    /** A general type head (class / struct / data / actor / annotation …). */
    PLAIN,

    /** An interface-like (interface / trait / protocol). */
    INTERFACE,

    /** An enum. */
    ENUM,

    /** A module-like namespace (a Kotlin/Scala `object`). */
    OBJECT,
    /**
     * Kotlin requires this semicolon because members follow the enum entries.
     */
    ;

    /**
     * Matching is exact and case-sensitive, and any unlisted keyword, known or not, falls through
     * to [PLAIN].
     */
    companion object {
        /**
         * The sort for a declaration [keyword] (`class`, `extension`, `namespace`, `object` …).
         * `null` for a keyword that carries no type.
         */
        fun fromKeyword(keyword: String): TypeSort? =
            when (keyword) {
                "enum" -> ENUM

                "interface", "trait", "protocol" -> INTERFACE

                "object" -> OBJECT

                "extension" -> null

                "namespace" -> null

                else -> PLAIN
            }
    }
}
