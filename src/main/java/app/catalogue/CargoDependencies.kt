package app.catalogue

import tools.jackson.core.JacksonException
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.toml.TomlMapper

/**
 * Extracts declared dependency names from a `Cargo.toml` manifest.
 *
 * Dependency tables are read from the root, from `[workspace]` and from
 * every table under `[target]`. Each dependency is represented as a
 * key → package name pair: the table key is the key, and the optional
 * `package` field is the package name.
 */
object CargoDependencies {

    /**
     * One mapper is reused for every parse.
     */
    private val tomlMapper = TomlMapper()

    /** All dependency tables that can hold package requirements. */
    private val dependencySections = listOf(
        "dependencies",
        "dev-dependencies",
        "build-dependencies",
    )

    /**
     * Extracts dependency package names from [text].
     *
     * Returns the set of package names of all parsed dependencies.
     */
    fun dependencyPackageNames(text: String): Set<String> =
        parseDependencyMap(text).values.toSet()

    /**
     * Parses dependency declarations from [text].
     *
     * Returns a map from dependency key to package name, where the package is
     * the `package` field if present, otherwise the key. Keys are
     * dash→underscore normalized. Returns an empty map if [text] can't be parsed.
     */
    fun parseDependencyMap(text: String): Map<String, String> {
        val root = try {
            tomlMapper.readTree(text)
        } catch (_: JacksonException) {
            return emptyMap()
        }
        val pairs = mutableMapOf<String, String>()
        // Later writes replace earlier ones under the same key, so target tables override
        // workspace, which overrides root.
        collectDependencies(pairs, root)
        collectDependencies(pairs, root.get("workspace"))
        root.get("target")?.takeIf { it.isObject }?.properties()?.forEach { (_, target) ->
            collectDependencies(pairs, target)
        }
        return pairs
    }

    /** Extracts dependency declarations from all known dependency sections. */
    private fun collectDependencies(pairs: MutableMap<String, String>, root: JsonNode?) {
        for (section in dependencySections) {
            // Missing sections and non-table sections, such as arrays, are skipped.
            val deps = root?.get(section) ?: continue
            if (!deps.isObject) continue
            for ((key, spec) in deps.properties()) {
                // A bare version string has no package field, so the key is used. For example,
                // `my-lib = "1.0"` maps "my_lib" to "my-lib".
                val pkg = spec["package"]?.takeIf { it.isString }?.asString() ?: key
                // Only the key is normalized, so `a-b` and `a_b` collide and the later one wins.
                pairs[key.replace('-', '_')] = pkg
            }
        }
    }
}
