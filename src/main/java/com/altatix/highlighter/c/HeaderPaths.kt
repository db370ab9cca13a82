package com.altatix.highlighter.c

import java.nio.file.Path

/**
 * The C-family header search paths a project resolves `#include`s against.
 *
 * [includes] are the plain include paths; [frameworks] are the framework search paths, empty by
 * default.
 */
data class HeaderPaths(val includes: List<Path>, val frameworks: List<Path> = emptyList())
