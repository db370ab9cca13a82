package com.altatix.highlighter.jvm

/**
 * A compiled class's identity relative to a classpath root: its [pkg] (`a/b`, or `""` for the
 * root) and simple [name] (no `.class` extension).
 */
data class ClassName(
    val pkg: String,
    val name: String,
) {
    /** The classfile's path relative to its root, e.g. `a/b/C.class`, or `C.class` in the root package. */
    val file: String get() = if (pkg.isEmpty()) "$name$SUFFIX" else "$pkg/$name$SUFFIX"

    companion object {
        /**
         * Appended by [file], since [name] is stored without it.
         */
        const val SUFFIX = ".class"
    }
}
