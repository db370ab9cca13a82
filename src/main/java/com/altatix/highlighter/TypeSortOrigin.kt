package com.altatix.highlighter

/**
 * Where a type came from: the open workspace or installed libraries.
 */
enum class TypeSortOrigin {
    /** Declared in the open workspace. */
    WORKSPACE,

    /** From installed libraries. */
    LIBRARIES,
}
