package com.altatix.highlighter.jvm

import java.nio.file.Path

/**
 * A jar cache root directory and the [layout] of the jars below it.
 */
data class JarRoot(val dir: Path, val layout: JarLayout) {

    /**
     * Derives an artifact key for a jar discovered under [dir], assuming the [layout]: the artifact
     * directory joined with the jar's file name stripped of its `-<version>`. Returns `null` when
     * the artifact cannot be determined (too shallow an entry).
     */
    fun artifact(jar: Path): String? {
        // Climbs [JarLayout.levels] parents. For GRADLE, `dir/g/a/1.0/h/a-1.0.jar` gives
        // `dir/g/a`, and a path that is too short gives `null`.
        val coord = generateSequence(jar) { it.parent }.drop(layout.levels).firstOrNull() ?: return null
        // Rejects jars outside [dir], and jars so shallow that the root itself would be the
        // artifact directory.
        if (!coord.startsWith(dir) || coord == dir) return null
        val parent = jar.parent ?: return null
        // Gradle keeps a hash directory between the version directory and the jar.
        val versionDir = (if (layout == JarLayout.GRADLE) parent.parent else parent) ?: return null
        val version = versionDir.fileName?.toString() ?: return null
        val file = jar.fileName.toString()
        // Strips every `-<version>`, so `a-1.0-sources.jar` becomes `a-sources.jar` and the
        // example yields `dir/g/a/a.jar`.
        val artifact = file.replace("-$version", "")
        return "$coord/$artifact"
    }

    companion object {
        /**
         * The default jar roots: the Gradle module cache (honoring `GRADLE_USER_HOME`) and the
         * Maven local repo.
         */
        fun defaultRoots(
            home: Path,
            env: Map<String, String>,
        ): List<JarRoot> {
            // A blank value counts as unset.
            val gradleHome = env["GRADLE_USER_HOME"]?.takeIf { it.isNotBlank() }?.let { Path.of(it) }
                ?: home.resolve(".gradle")
            return listOf(
                JarRoot(gradleHome.resolve("caches/modules-2/files-2.1"), JarLayout.GRADLE),
                JarRoot(home.resolve(".m2/repository"), JarLayout.MAVEN),
            )
        }
    }
}
