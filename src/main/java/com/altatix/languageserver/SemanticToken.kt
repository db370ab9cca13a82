package com.altatix.languageserver

/** One semantic token at an absolute position, with its type and modifier names. */
data class SemanticToken(
    val line: Int,
    val start: Int,
    val length: Int,
    val type: String,
    val modifiers: List<String>,
)
