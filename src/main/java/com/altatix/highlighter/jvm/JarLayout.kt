package com.altatix.highlighter.jvm

/**
 * The shape of a jar cache, described in terms of how deep below the artifact directory a jar file
 * sits.
 *
 * @property levels how many directory levels up from a found jar file to its artifact directory.
 */
enum class JarLayout(
    val levels: Int,
) {
    /** `<g>/<a>/<version>/<hash>/<artifact>.jar`: version dir, hash dir, then file. */
    GRADLE(3),

    /** `<g…>/<a>/<version>/<artifact>.jar`: version dir, then file. */
    MAVEN(2),
}
