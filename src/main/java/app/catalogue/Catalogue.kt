package app.catalogue

import com.altatix.codeindexer.model.ImportedName
import com.altatix.codeindexer.model.TypeName
import com.altatix.highlighter.TypeSortOrigin
import com.altatix.highlighter.c.HeaderPaths
import com.altatix.highlighter.jvm.JarClasses
import com.altatix.highlighter.jvm.JarRoot
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * The start: builds every part of the catalogue from what only the host has, and registers
 * their caches with [registry].
 *
 * @param workspace the workspace root.
 * @param home the user's home, where the Gradle, Maven, Go, Cargo and rustup caches live.
 * @param env the environment (`PATH`, `GOPATH`, `CARGO_HOME` …); nothing is read from System.
 * @param scope the scope that owns the caches' background work.
 * @param imports the workspace's imported names, from the host's code indexer.
 * @param typeNames the workspace's declared type names, from the host's code indexer.
 * @param project the host's project model, whose sessions answer semantic tokens.
 * @param storage the host's disk storage, or null to keep answers in memory only.
 */
class Catalogue(
    workspace: Path,
    home: Path,
    env: Map<String, String>,
    scope: CoroutineScope,
    imports: () -> List<ImportedName>,
    typeNames: () -> List<TypeName>,
    project: ProjectWorkspace,
    registry: ProviderRegistry,
    storage: DiskStoreFactory?,
) {
    /** Type sorts by origin and semantic tokens, for the host to call. */
    val source: SemanticTokenSource

    init {
        val parser = SourceTypeCache(scope)
        parser.register(registry, storage)

        val jars = JarClasses(JarRoot.defaultRoots(home, env), scope)
        jars.registerCaches(registry)
        val jvm = ImportResolver(listOf(JdkLibraryTypes(), jars))

        val venvSitePackages = listOf(".venv", "venv").flatMap { venv ->
            workspace.resolve("$venv/lib").listDirectories()
                .filter { it.fileName.toString().startsWith("python") }
                .map { it.resolve("site-packages") }
        }
        fun pathList(name: String) = env[name].orEmpty().split(File.pathSeparator).filter { it.isNotEmpty() }.map { Path.of(it) }
        val pathEntries = pathList("PATH")
        val python = PythonLibraryTypes(
            PythonEnvResolver({ listOf(workspace) + venvSitePackages }, { pathEntries }),
            parser,
        )

        val typeScript = TypeScriptLibraryTypes({ listOf(workspace) }, parser)

        val goPath = pathList("GOPATH").ifEmpty { listOf(home.resolve("go")) }
        val goRoots = listOfNotNull(env["GOROOT"]?.takeIf { it.isNotEmpty() }?.let { Path.of(it) }) + goPath
        val moduleCache = env["GOMODCACHE"]?.takeIf { it.isNotEmpty() }?.let { Path.of(it) } ?: goPath.first().resolve("pkg/mod")
        val go = GoImportResolver(
            GoSourceScanner({ goRoots }, { moduleCache }, { listOf(workspace.resolve("vendor")) }),
            parser,
        )

        val cargoToml = workspace.resolve("Cargo.toml")
        val rust = RustImportResolver(
            { runInterruptible(Dispatchers.IO) { listOfNotNull(cargoToml.takeIf { Files.isRegularFile(it) }?.let { Files.readString(it) }) } },
            RustSourceLocator.fromEnvironment(home, env),
            parser,
        )

        // Listing the SDKs and reading the compile databases block, so both run on the IO dispatcher.
        val sdks = suspend { runInterruptible(Dispatchers.IO) { SdkLocator.collectSdks(SdkLocator.getDeveloperDirs(env)) } }
        val swift = SwiftImportCollector(SdkLocator(sdks, { listOf(workspace.resolve(".build/checkouts")) }), parser)

        val headers = CompileDbHeaderResolver {
            val sdkRoots = sdks()
            runInterruptible(Dispatchers.IO) {
                val compileDb = CompileDbHeaderResolver.fromCompileCommands(
                    listOf(workspace.resolve("compile_commands.json"), workspace.resolve("build/compile_commands.json")),
                )
                val system = CompileDbHeaderResolver.buildHeaderPaths(sdkRoots)
                HeaderPaths(
                    includes = (compileDb.includes + CompileDbHeaderResolver.findVcpkgIncludes(workspace) +
                        CompileDbHeaderResolver.findBazelAndCmakeIncludes(workspace) + system.includes).distinct(),
                    frameworks = (compileDb.frameworks + system.frameworks).distinct(),
                )
            }
        }
        val c = IncludeScanner(headers, parser)

        val libraries = LibrarySorter(imports, listOf(jvm, python, typeScript, go, rust, swift, c), scope)
        libraries.register(registry)
        source = CompositeTypeSortSource(
            mapOf(TypeSortOrigin.WORKSPACE to TypeNameIndexer(typeNames), TypeSortOrigin.LIBRARIES to libraries),
            SemanticTokensProvider(project),
        )
    }

    private fun Path.listDirectories(): List<Path> =
        if (!Files.isDirectory(this)) emptyList() else Files.list(this).use { list -> list.filter(Files::isDirectory).sorted().toList() }
}
