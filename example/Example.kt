// The example host: not part of the library. It plays the host's part (the code indexer, the
// project model with clangd sessions, disk storage in a temp dir), builds the catalogue and prints
// its replies for one workspace: mvn -B -q test-compile exec:java -Dexec.args="WORKSPACE [FILE]"
package example

import app.catalogue.Catalogue
import app.catalogue.ProviderRegistry
import app.catalogue.TypeFileParser
import com.altatix.client.response.TypeSortNamesResponse
import com.altatix.codeindexer.model.ImportedName
import com.altatix.codeindexer.model.TypeName
import com.altatix.highlighter.TypeSortOrigin
import com.altatix.sourceparser.Language
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import stubs.DirectoryDiskStoreFactory
import stubs.LspModule
import stubs.LspProjectWorkspace

/** Dependency and build directories that the host's indexer leaves out, beside hidden ones. */
private val skipped = setOf("node_modules", "target", "build", "vendor", "venv", "__pycache__")

/**
 * Walks the workspace into one list of type names and one of imports, builds the Catalogue over
 * them, then prints the type sorts of every origin, the semantic tokens of the optional second
 * argument and the registered cache names; args.first() throws when no workspace is given.
 */
fun main(args: Array<String>) = runBlocking {
    val workspace = Path.of(args.first()).toAbsolutePath().normalize()
    val types = ArrayList<TypeName>()
    val imports = ArrayList<ImportedName>()
    Files.walkFileTree(workspace, object : SimpleFileVisitor<Path>() {
        override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
            val name = dir.fileName.toString()
            // The root is never skipped, even when its own name is hidden or listed; below it, a
            // hidden or listed directory is pruned with everything beneath it.
            return if (dir != workspace && (name.startsWith(".") || name in skipped)) FileVisitResult.SKIP_SUBTREE
            else FileVisitResult.CONTINUE
        }

        override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
            // A file that cannot be read as text, for example one that is not valid UTF-8, is
            // passed over instead of ending the walk.
            val text = runCatching { Files.readString(file) }.getOrNull() ?: return FileVisitResult.CONTINUE
            // Only the first 4096 characters are offered, for the .h check; a file with an unknown
            // extension is skipped.
            val language = Language.fromFileName(file.fileName.toString()) { text.take(4096) } ?: return FileVisitResult.CONTINUE
            // JVM sources go through readJvm first and then, like every other language, through
            // TypeFileParser, whose results are appended after.
            if (language.family == "jvm") readJvm(language, text, types, imports)
            val parsed = TypeFileParser.parse(language, text)
            types += parsed.types
            imports += parsed.imports
            return FileVisitResult.CONTINUE
        }
    })

    val registry = ProviderRegistry()
    // A scope apart from runBlocking's, so cache work launched in it is not awaited; the
    // SupervisorJob keeps one failed job from cancelling the rest.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val clangd = LspModule("c", setOf("c", "h", "cc", "cpp", "cxx", "hpp", "hh", "hxx"), listOf("clangd"))
    // use stops every started server when printing ends, even on an exception.
    LspProjectWorkspace(workspace, listOf(clangd)).use { project ->
        val catalogue = Catalogue(
            workspace, Path.of(System.getProperty("user.home")), System.getenv(), scope,
            { imports }, { types }, project, registry,
            DirectoryDiskStoreFactory(Files.createTempDirectory("catalogue-store")),
        )
        for (origin in TypeSortOrigin.entries) {
            println("== $origin")
            for (group in catalogue.source.getTypeSorts(origin).groups) {
                println("${group.languages}\n  names:     ${show(group.names)}\n  qualified: ${show(group.qualified)}")
            }
        }
        args.getOrNull(1)?.let { file ->
            val tokens = catalogue.source.getSemanticTokens(file)
            println("== semantic tokens of $file\n  types: ${tokens.tokenTypes}\n  modifiers: ${tokens.tokenModifiers}")
            // Five integers per token, so each printed row is one token.
            tokens.data.chunked(5).forEach { println("  $it") }
        }
        // Sorted, so the output does not follow the map's order.
        println("== caches: ${registry.providers.keys.sorted()}")
    }
    // Cancels background cache work still running once the servers are stopped.
    scope.cancel()
}

private val jvmPackage = Regex("""^\s*package\s+([\w.]+)""")
/**
 * The greedy qualifier backtracks to the last dot: "import static a.b.C.d as e" gives qualifier
 * "a.b.C", name "d" and alias "e".
 */
private val jvmImport = Regex("""^\s*import\s+(?:static\s+)?([\w.]+)\.(\w+|\*)(?:\s+as\s+(\w+))?""")
/**
 * An optional "class" after the keyword makes "enum class Color" give kind "enum" and name
 * "Color"; "data class Point" gives kind "class".
 */
private val jvmType = Regex("""\b(interface|enum|object|trait|class)(?:\s+class)?\s+(\w+)""")

/** The host's indexer reads JVM sources; here a plain line reader does, as TypeFileParser has no JVM grammar. */
private fun readJvm(language: Language, text: String, types: MutableList<TypeName>, imports: MutableList<ImportedName>) {
    // Lines starting with // or * are dropped so that names in them are not read as declarations.
    val lines = text.lines().filterNot { it.trimStart().startsWith("//") || it.trimStart().startsWith("*") }
    // The first package line applies to every type of the file; null when there is none.
    val pkg = lines.firstNotNullOfOrNull { jvmPackage.find(it)?.groupValues?.get(1) }
    for (line in lines) {
        // A line that matches as an import is searched for nothing else.
        val import = jvmImport.find(line)
        if (import != null) {
            val (qualifier, name, alias) = import.destructured
            // Without "as" the alias group is empty, stored as null.
            imports += ImportedName(language.id, qualifier, name, alias.ifEmpty { null })
        } else {
            // Every match on the line is recorded with owner "", so a nested type is listed at
            // file level.
            jvmType.findAll(line).forEach { types += TypeName(language.id, it.groupValues[1], pkg, "", it.groupValues[2]) }
        }
    }
}

/**
 * Only the three sort lists are printed, each as its List form.
 */
private fun show(names: TypeSortNamesResponse): String =
    "interfaces ${names.interfaces}, enums ${names.enums}, objects ${names.objects}"
