/*
 * Finds TypeScript declaration files for import specifiers. Relative specifiers resolve against
 * the importing file. Bare package names are looked up in node_modules directories: the nearest
 * enclosing one comes first, then one under each source root. Each node_modules is searched for
 * the package and its @types counterpart, in plain and pnpm layouts. Inside a package,
 * package.json fields (types, typings, exports, typesVersions) pick the entry file, with file-name
 * probing for .d.ts variants as a fallback. Every filesystem step runs on the IO dispatcher
 * through runInterruptible, so cancellation can interrupt blocking reads.
 */
package app.catalogue

import com.altatix.highlighter.LanguageGroup
import com.altatix.highlighter.source.ModuleLibraryTypes
import com.altatix.projectmodel.version.Version
import com.altatix.sourceparser.Language
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.div
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import tools.jackson.core.JacksonException
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper

internal class TypeScriptLibraryTypes(
    private val pathsProvider: suspend () -> List<Path>,
    sourceParser: SourceParser,
) : ModuleLibraryTypes(sourceParser) {

    /**
     * requireNotNull makes construction throw if no language group is registered for the
     * TypeScript language id.
     */
    private val group: LanguageGroup =
        requireNotNull(LanguageGroup.findByLanguage(Language.TYPESCRIPT.id))

    override fun getLanguageGroup(): LanguageGroup = group

    override suspend fun listSourceFiles(): List<Path> {
        // The provider is invoked on every call, and duplicate roots are dropped. Roots without a
        // node_modules directory are filtered out, keeping their original order.
        val paths = pathsProvider().distinct()
        return runInterruptible(Dispatchers.IO) {
            paths.filter { (it / "node_modules").isDirectory() }
        }
    }

    /**
     * Only the first source root whose node_modules yields a declaration file counts, so the
     * result holds at most one path.
     */
    override suspend fun findPaths(sources: List<Path>, specifier: String): List<Path> {
        if (isNonPackageSpecifier(specifier)) return emptyList()
        return runInterruptible(Dispatchers.IO) {
            listOfNotNull(sources.firstNotNullOfOrNull { resolvePackageTypes(it / "node_modules", specifier) })
        }
    }

    override suspend fun resolveImport(
        sources: List<Path>,
        file: Path,
        specifier: String,
    ): List<Path> {
        // This check must come before isNonPackageSpecifier, which also rejects dot-prefixed
        // specifiers.
        if (specifier.startsWith(".")) {
            return runInterruptible(Dispatchers.IO) {
                // Relative specifiers resolve against the importing file's directory. With no
                // parent, nothing resolves.
                val parent = file.parent ?: return@runInterruptible emptyList()
                val resolved = parent.resolve(specifier).normalize()
                listOfNotNull(resolveFileCandidate(resolved))
            }
        }
        if (isNonPackageSpecifier(specifier)) return emptyList()
        return runInterruptible(Dispatchers.IO) {
            // The nearest enclosing node_modules is tried before the source roots. That way a file
            // inside an installed package resolves its own dependencies first; distinct drops the
            // case where the ancestor is also a source root's node_modules.
            val candidates = (listOfNotNull(findNodeModulesAncestor(file))
                .plus(sources.map { it / "node_modules" }))
                .distinct()
            listOfNotNull(candidates.firstNotNullOfOrNull { resolvePackageTypes(it, specifier) })
        }
    }

    /**
     * Walks upward from the parent directory and returns the closest directory named node_modules,
     * or null once the root is passed.
     */
    private fun findNodeModulesAncestor(path: Path): Path? = generateSequence(path.parent) { it.parent }
        .firstOrNull { it.fileName?.toString() == "node_modules" }

    private fun isNonPackageSpecifier(specifier: String) =
        specifier.isEmpty() || specifier.startsWith(".") || specifier.startsWith("/")

    private fun resolvePackageTypes(dir: Path, name: String): Path? {
        val segments = name.split('/')
        val isScoped = name.startsWith("@")
        if (segments.size < if (isScoped) 2 else 1) return null

        val packageName = if (isScoped) "${segments[0]}/${segments[1]}" else segments[0]
        val subpath = segments.drop(if (isScoped) 2 else 1).joinToString("/")
        val typesName = "@types/" + packageName.removePrefix("@").replace("/", "__")

        val pnpmDir = dir / ".pnpm"
        val pnpmNodeModules = pnpmDir / "node_modules"

        // Plain and @types packages, then pnpm's hoisted and versioned layouts.
        val typesDirs = sequence {
            yield(dir / packageName)
            yield(dir / typesName)
            yield(pnpmNodeModules / packageName)
            yield(pnpmNodeModules / typesName)
            resolvePnpmPackage(pnpmDir, packageName)?.let { yield(it) }
            resolvePnpmPackage(pnpmDir, typesName)?.let { yield(it) }
        }

        // The sequence is lazy, so the pnpm directory scans only run when every earlier candidate
        // is missing or has no entry point.
        return typesDirs
            .filter { it.isDirectory() }
            .firstNotNullOfOrNull { resolveEntryPoint(it, subpath) }
    }

    private fun resolvePnpmPackage(pnpmDir: Path, name: String): Path? {
        if (!pnpmDir.isDirectory()) return null
        val prefix = name.replace('/', '+') + "@"
        return try {
            Files.newDirectoryStream(pnpmDir) { it.fileName.toString().startsWith(prefix) && it.isDirectory() }.use {
                // Highest version first, then by directory name.
                it.sortedWith(
                    compareByDescending<Path> { dir -> Version.parse(dir.fileName.toString().removePrefix(prefix)) }
                        .thenByDescending { dir -> dir.fileName.toString() }
                )
                    .map { dir -> dir / "node_modules" / name }
                    .firstOrNull { candidate -> candidate.isDirectory() }
            }
        } catch (_: IOException) {
            null
        }
    }

    /**
     * With an empty subpath the root fields are tried in the order types, typings, exports. With a
     * subpath, the order is the exact exports key, then an exports pattern, then typesVersions.
     * Only the first non-null candidate is tried; if no file exists there, the code falls back to
     * probing.
     */
    private fun resolveEntryPoint(pkgDir: Path, subpath: String): Path? {
        val pkgJson = readPackageJson(pkgDir)
        val exports = pkgJson?.get("exports")
        val relative = sequence {
            if (subpath.isEmpty()) {
                yield(pkgJson?.get("types")?.let { extractTypesPath(it, 0) })
                yield(pkgJson?.get("typings")?.let { extractTypesPath(it, 0) })
                yield((exports?.get(".") ?: exports)?.let { extractTypesPath(it, 0) })
            } else {
                yield(exports?.get("./$subpath")?.let { extractTypesPath(it, 0) })
                yield(exports?.let { resolveExportsPattern(it, "./$subpath") })
                yield(pkgJson?.get("typesVersions")?.let { resolveTypesVersions(it, subpath) })
            }
        }.filterNotNull().firstOrNull()

        if (relative != null) {
            resolveFileCandidate(pkgDir.resolve(relative).normalize())?.let { return it }
        }

        // Fallback: an empty subpath probes index, so resolveFileCandidate tries index.d.ts,
        // index.d.mts, index.d.cts, then index/index.d.ts.
        return resolveFileCandidate(pkgDir.resolve(subpath.ifEmpty { "index" }))
    }

    private fun resolveExportsPattern(node: JsonNode, subpath: String): String? {
        if (!node.isObject) return null
        // Keys with a single '*'; the longest prefix wins.
        val (_, captured, target) = node.properties()
            .asSequence()
            .mapNotNull { (key, value) ->
                val star = key.indexOf('*')
                if (star < 0 || key.indexOf('*', star + 1) >= 0) return@mapNotNull null
                val prefix = key.substring(0, star)
                val suffix = key.substring(star + 1)
                if (subpath.length >= prefix.length + suffix.length
                    && subpath.startsWith(prefix)
                    && subpath.endsWith(suffix)
                ) Triple(prefix.length, subpath.substring(prefix.length, subpath.length - suffix.length), value)
                else null
            }
            .maxByOrNull { (specificity, _, _) -> specificity } ?: return null
        return extractTypesPath(target, 0, true)?.replace("*", captured)
    }

    private fun resolveTypesVersions(node: JsonNode, subpath: String): String? {
        if (!node.isObject) return null
        // Version ranges are not evaluated: the "*" range is used if present, otherwise the first
        // range in object order.
        val versionMap = node["*"] ?: node.properties().firstOrNull()?.value ?: return null
        if (!versionMap.isObject) return null
        // An exact key wins, and only its first array entry is used, provided it is a string.
        versionMap[subpath]?.firstOrNull()?.takeIf { it.isString }?.asString()?.let { return it }
        return versionMap.properties()
            .asSequence()
            .mapNotNull { (key, value) ->
                val star = key.indexOf('*')
                // Unlike exports patterns, keys with several stars are not skipped here; the
                // suffix is everything after the first star.
                if (star < 0 || !value.isArray) return@mapNotNull null
                val prefix = key.substring(0, star)
                val suffix = key.substring(star + 1)
                if (subpath.length >= prefix.length + suffix.length
                    && subpath.startsWith(prefix)
                    && subpath.endsWith(suffix)
                ) {
                    val captured = subpath.substring(prefix.length, subpath.length - suffix.length)
                    val pattern = value[0]?.takeIf { it.isString }?.asString() ?: return@mapNotNull null
                    prefix.length to pattern.replace("*", captured)
                } else null
            }
            .maxByOrNull { (specificity, _) -> specificity }?.second
    }

    private fun extractTypesPath(
        node: JsonNode,
        depth: Int,
        requireWildcard: Boolean = false,
    ): String? = when {
        node.isString -> node.asString().takeIf {
            declarationExtensions.any(it::endsWith) || (requireWildcard && it.endsWith("/*"))
        }
        !node.isObject || depth > 6 -> null
        else -> node["types"]?.let { types ->
            extractTypesPath(types, depth + 1, requireWildcard)
                ?: types.takeIf { it.isString }?.asString()
        } ?: exportConditions.firstNotNullOfOrNull { key ->
            node[key]?.let { extractTypesPath(it, depth + 1, requireWildcard) }
        }
    }

    /**
     * Files larger than 2,097,152 bytes are skipped. Read or parse failures also give null, which
     * leaves callers with probing only.
     */
    private fun readPackageJson(dir: Path) = try {
        val file = dir / "package.json"
        if (file.isRegularFile() && Files.size(file) <= 2_097_152L) {
            val text = Files.readString(file)
            jsonMapper.readTree(text)
        } else null
    } catch (_: IOException) {
        null
    } catch (_: JacksonException) {
        null
    }

    /**
     * An existing declaration file is returned as is. Otherwise any JS extension is stripped:
     * "lib/a.js" tries lib/a.d.ts, lib/a.d.mts, lib/a.d.cts, then lib/a.js/index.d.ts, because the
     * index probe uses the unstripped path.
     */
    private fun resolveFileCandidate(path: Path): Path? {
        val fileName = path.fileName?.toString() ?: return null
        return when {
            declarationExtensions.any(fileName::endsWith) && path.isRegularFile() -> path
            else -> {
                val ext = jsExtensions.firstOrNull(fileName::endsWith)
                val stem = if (ext != null) fileName.removeSuffix(ext) else fileName
                declarationExtensions.map { path.resolveSibling(stem + it) }
                    .plusElement(path / "index.d.ts")
                    .firstOrNull { it.isRegularFile() }
            }
        }
    }

    companion object {
        private val jsonMapper = JsonMapper()
        private val declarationExtensions = listOf(".d.ts", ".d.mts", ".d.cts")
        private val jsExtensions = listOf(".js", ".mjs", ".cjs", ".jsx")
        /**
         * The order of these conditions decides which branch of a conditional exports object wins
         * when several have types.
         */
        private val exportConditions = listOf("import", "require", "default")
    }
}
