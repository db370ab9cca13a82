package com.altatix.highlighter.source

/**
 * A module artifact imported by the compilation being highlighted.
 *
 * @param module module name
 * @param name name of the imported artifact
 */
data class ModuleImport(val module: String, val name: String)
