package com.altatix.codeindexer.model

/**
 * A type that a source file declares: its declaration keyword [kind], its package [pkg] when the
 * file has one, the enclosing types [owner] joined by "." ("" at file level) and its [name].
 */
data class TypeName(
    val language: String,
    val kind: String,
    val pkg: String?,
    val owner: String,
    val name: String,
)
