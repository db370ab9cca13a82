package com.altatix.codeindexer.model

/**
 * A name that a source file imports: [name] from the module or package [qualifier], under
 * [alias] when the import renames it. [name] is `*` for a wildcard and empty for a whole module.
 */
data class ImportedName(
    val language: String,
    val qualifier: String,
    val name: String,
    val alias: String? = null,
)
