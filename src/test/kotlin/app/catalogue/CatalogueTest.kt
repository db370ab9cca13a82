/*
 * Builds a Catalogue over a temporary workspace, home directory and environment map, and checks
 * the type sorts it reports for each language group and the semantic tokens it encodes. Each test
 * writes the layout a toolchain would leave on disk, such as a Maven jar, a Python venv,
 * node_modules, GOPATH, rustup and cargo homes, a Swift SDK or a compile_commands.json. It then
 * passes imported names through the catalogue helper and reads one group back through group.
 * Imports and declared types are handed over as lambdas, so every load sees the list as it is at
 * that call. All catalogues of a test share one scope, which is cancelled after the test.
 */
package app.catalogue

import com.altatix.client.response.TypeSortGroupResponse
import com.altatix.client.response.TypeSortNamesResponse
import com.altatix.codeindexer.model.ImportedName
import com.altatix.codeindexer.model.TypeName
import com.altatix.highlighter.TypeSortOrigin
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.FileTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import stubs.DirectoryDiskStoreFactory
import stubs.LspModule
import stubs.LspProjectWorkspace
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** One test a job, each through the assembly on a workspace, home and env made here. */
class CatalogueTest {
    @TempDir
    lateinit var dir: Path
    /**
     * These are getters because dir is lateinit and is set only after the instance is built. A
     * property initialised from dir would throw while the test object is being constructed.
     */
    private val ws: Path get() = dir.resolve("ws")
    private val home: Path get() = dir.resolve("home")
    /**
     * The SupervisorJob keeps one failed child from cancelling the other coroutines that
     * catalogues start in this scope. stop cancels whatever is still running before the temporary
     * directory goes away.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @AfterEach
    fun stop() = scope.cancel()

    /**
     * trimIndent removes the common indentation, and a blank first or last line, from the text
     * before it is written. The parent directories are created first, so any nested path can be
     * written in one call.
     */
    private fun write(path: Path, text: String): Path {
        Files.createDirectories(path.parent)
        return Files.writeString(path, text.trimIndent())
    }

    /**
     * The defaults give a catalogue with no imports, no environment, no declared types, a project
     * with no language-server modules, a fresh registry and no disk storage. Tests override only
     * what they exercise.
     */
    private fun catalogue(
        imports: List<ImportedName> = emptyList(),
        env: Map<String, String> = emptyMap(),
        types: List<TypeName> = emptyList(),
        project: ProjectWorkspace = LspProjectWorkspace(ws, emptyList()),
        registry: ProviderRegistry = ProviderRegistry(),
        storage: DiskStoreFactory? = null,
    ) = Catalogue(ws, home, env, scope, { imports }, { types }, project, registry, storage)

    /**
     * single throws when no group, or more than one, lists the language, so a missing group fails
     * the test at this call. The default origin reads library types rather than workspace types.
     */
    private fun Catalogue.group(language: String, origin: TypeSortOrigin = TypeSortOrigin.LIBRARIES): TypeSortGroupResponse =
        runBlocking { source.getTypeSorts(origin) }.groups.single { language in it.languages }

    private fun names(interfaces: List<String> = emptyList(), enums: List<String> = emptyList(), objects: List<String> = emptyList()) =
        TypeSortNamesResponse(interfaces, enums, objects)

    @Test
    fun `1 workspace type names`() {
        // Only the interface, enum and object sorts are expected back, so the python class Plain
        // appears nowhere. Qualified names join pkg, owner and name with ".", which gives
        // "a.b.Shape.Factory" for the nested object.
        val types = listOf(
            TypeName("kotlin", "interface", "a.b", "", "Shape"),
            TypeName("kotlin", "object", "a.b", "Shape", "Factory"),
            TypeName("python", "enum", null, "", "Mode"),
            TypeName("python", "class", null, "", "Plain"),
        )
        val jvm = catalogue(types = types).group("kotlin", TypeSortOrigin.WORKSPACE)
        assertEquals(names(interfaces = listOf("Shape"), objects = listOf("Factory")), jvm.names)
        assertEquals(names(interfaces = listOf("a.b.Shape"), objects = listOf("a.b.Shape.Factory")), jvm.qualified)
        assertEquals(names(enums = listOf("Mode")), catalogue(types = types).group("python", TypeSortOrigin.WORKSPACE).names)
    }

    @Test
    fun `2 jvm libraries from the JDK and the Maven repo`() {
        // Copies the jar that holds kotlin.Unit into a kotlin-stdlib path under home's .m2
        // repository, so the Maven repository holds a real Kotlin standard library.
        val stdlib = Path.of(Unit::class.java.protectionDomain.codeSource.location.toURI())
        val jar = home.resolve(".m2/repository/org/jetbrains/kotlin/kotlin-stdlib/2.0/kotlin-stdlib-2.0.jar")
        Files.createDirectories(jar.parent)
        Files.copy(stdlib, jar)
        val imports = listOf(
            ImportedName("java", "java.util", "List"),
            ImportedName("java", "java.util.concurrent", "TimeUnit", "TU"),
            ImportedName("java", "java.util.Map", "Entry"),
            ImportedName("java", "java.util.function", "*"),
            ImportedName("kotlin", "kotlin.text", "Regex"),
        )
        val jvm = catalogue(imports).group("java")
        // Named, aliased and nested imports; a wildcard; java.lang; Kotlin's default packages from the jar.
        assertTrue(jvm.names.interfaces.containsAll(listOf("List", "Entry", "Function", "Runnable", "Lazy")))
        assertTrue(jvm.names.enums.containsAll(listOf("TimeUnit", "TU", "RegexOption")))
        assertTrue(jvm.names.objects.containsAll(listOf("Unit", "Charsets")))
        // Qualified names hold only the Java names imported one by one, under their real names.
        // The alias TU, the wildcard's names and the names visible without an import are absent,
        // and kotlin.text.Regex is a class, so it is in no list.
        assertEquals(
            names(listOf("java.util.List", "java.util.Map.Entry"), listOf("java.util.concurrent.TimeUnit")),
            jvm.qualified,
        )
    }

    @Test
    fun `3 python modules of the venv and the stdlib`() {
        val python = dir.resolve("python")
        write(python.resolve("lib/python3.11/os.py"), "")
        write(python.resolve("lib/python3.11/colors.py"), "import enum\nclass Color(enum.Enum): pass\nclass Plain: pass")
        // The venv's pyvenv.cfg points home at python/bin, and the stdlib is then expected in
        // python/lib/python3.11, next to that bin.
        write(ws.resolve(".venv/pyvenv.cfg"), "home = ${python.resolve("bin")}")
        val site = ws.resolve(".venv/lib/python3.11/site-packages")
        write(site.resolve("shapes/__init__.py"), "from .kinds import *")
        write(site.resolve("shapes/kinds.py"), "from typing import Protocol\nclass Shape(Protocol): pass")
        val imports = listOf(
            ImportedName("python", "colors", "Color"),
            ImportedName("python", "colors", "*", "c"),
            ImportedName("python", "shapes", "Shape"),
        )
        val group = catalogue(imports).group("python")
        assertEquals(names(listOf("Shape"), listOf("Color")), group.names)
        // The aliased wildcard import yields "c.Color" besides "colors.Color". Plain, which is not
        // an enum subclass, is dropped, and Shape counts as an interface because it extends
        // Protocol.
        assertEquals(names(listOf("shapes.Shape"), listOf("c.Color", "colors.Color")), group.qualified)
    }

    @Test
    fun `4 typescript packages in node_modules`() {
        val types = ws.resolve("node_modules/@types/shapes")
        write(types.resolve("index.d.ts"), "export * from \"./kinds\";\nexport default interface Shape {}")
        write(types.resolve("kinds/index.d.ts"), "export enum Kind { A }")
        val imports = listOf(
            ImportedName("typescript", "shapes", "default", "Shape"),
            ImportedName("typescript", "shapes", "Kind"),
        )
        val group = catalogue(imports).group("typescript")
        assertEquals(names(listOf("Shape"), listOf("Kind")), group.names)
        // The default export is reached under its alias in names but is qualified as
        // "shapes.default". Kind comes from kinds/index.d.ts through export *.
        assertEquals(names(listOf("shapes.default"), listOf("shapes.Kind")), group.qualified)
    }

    @Test
    fun `5 go packages in GOPATH`() {
        val gopath = dir.resolve("gopath")
        write(gopath.resolve("src/example.com/shapes/shapes.go"), "package shapes\ntype Shape interface{}\ntype Point struct{}")
        write(gopath.resolve("src/example.com/shapes/shapes_test.go"), "package shapes\ntype Hidden interface{}")
        val imports = listOf(ImportedName("go", "example.com/shapes", "", "sh"))
        val group = catalogue(imports, env = mapOf("GOPATH" to gopath.toString())).group("go")
        // The whole package is imported under the alias sh. Point, a struct, has no sort, and
        // Hidden, declared only in a _test.go file, is not expected.
        assertEquals(names(listOf("sh.Shape")), group.qualified)
    }

    @Test
    fun `6 rust toolchain and declared registry crates`() {
        val library = dir.resolve("rustup/toolchains/stable/lib/rustlib/src/rust/library")
        write(library.resolve("core/src/iter.rs"), "pub trait Iterator {}")
        write(library.resolve("std/src/lib.rs"), "pub mod cmp { pub enum Ordering { Less } }")
        val registry = dir.resolve("cargo/registry/src/index-1")
        write(registry.resolve("serde-1.0.0/src/lib.rs"), "pub trait Serialize {}")
        write(registry.resolve("anyhow-1.0.0/src/lib.rs"), "pub trait Context {}")
        // Only serde is declared, so anyhow's Context stays out of the names until the second
        // Cargo.toml below.
        write(ws.resolve("Cargo.toml"), "[dependencies]\nserde = \"1.0\"")
        val env = mapOf("RUSTUP_HOME" to dir.resolve("rustup").toString(), "CARGO_HOME" to dir.resolve("cargo").toString())
        val imports = listOf(
            ImportedName("rust", "std::cmp", "Ordering"),
            ImportedName("rust", "core::iter", "Iterator"),
            ImportedName("rust", "serde", "Serialize", "Ser"),
        )
        val catalogue = catalogue(imports, env)
        val group = catalogue.group("rust")
        assertEquals(names(listOf("Iterator", "Ser", "Serialize"), listOf("Ordering")), group.names)
        // The qualified form is the import path, then ".", then the name, as in
        // "core::iter.Iterator". The aliased serde import adds Ser to the names but only
        // serde.Serialize to the qualified list.
        assertEquals(names(listOf("core::iter.Iterator", "serde.Serialize"), listOf("std::cmp.Ordering")), group.qualified)
        // A newly declared crate changes the provider's names, so the cached table is not reused.
        write(ws.resolve("Cargo.toml"), "[dependencies]\nserde = \"1.0\"\nanyhow = \"1.0\"")
        assertTrue("Context" in catalogue.group("rust").names.interfaces)
    }

    @Test
    fun `7 swift SDK interfaces and package checkouts`() {
        val sdk = dir.resolve("developer/SDKs/MacOSX.sdk/usr/lib/swift")
        write(sdk.resolve("Swift.swiftmodule/arm64.swiftinterface"), "public protocol Sequence {}")
        write(sdk.resolve("Foundation.swiftmodule/arm64.swiftinterface"), "public struct Date {}\npublic enum ComparisonResult {}")
        write(ws.resolve(".build/checkouts/lib/Sources/Shapes/Shape.swift"), "public protocol Shape {}")
        val imports = listOf(ImportedName("swift", "Foundation", ""), ImportedName("swift", "Shapes", ""))
        val group = catalogue(imports, mapOf("DEVELOPER_DIR" to dir.resolve("developer").toString())).group("swift")
        // Sequence comes from the Swift module without being imported, Date is a struct and so has
        // no sort, and Shape comes from the checkout's Sources/Shapes module.
        assertEquals(names(listOf("Sequence", "Shape"), listOf("ComparisonResult")), group.names)
    }

    /**
     * Only shapes.h is imported, and kinds.h is reached through its #include, with the include
     * directory taken from the -I flag in compile_commands.json. main.c is also the file the
     * clangd test reads tokens from.
     */
    private fun cWorkspace(): List<ImportedName> {
        write(ws.resolve("compile_commands.json"), """[{"directory": "$ws", "command": "/usr/bin/cc -I$ws/include -o CMakeFiles/app.dir/main.c.o -c $ws/main.c", "file": "$ws/main.c"}]""")
        write(ws.resolve("include/shapes.h"), "#include \"kinds.h\"\ntypedef enum { CIRCLE } Shape;")
        write(ws.resolve("include/kinds.h"), "enum Kind { A };")
        write(ws.resolve("main.c"), "#include \"shapes.h\"\nint main(void) { Shape s = CIRCLE; return s; }")
        return listOf(ImportedName("c", "shapes.h", ""))
    }

    @Test
    fun `8 c headers through compile_commands json`() {
        // Kind comes from kinds.h through the include, and the typedef'd anonymous enum is sorted
        // as an enum under the name Shape.
        assertEquals(names(enums = listOf("Kind", "Shape")), catalogue(cWorkspace()).group("c").names)
    }

    @Test
    fun `9 streamed groups are the listed groups`() = runBlocking {
        val go = dir.resolve("gopath/src/shapes/shapes.go")
        write(go, "package shapes\ntype Shape interface{}")
        val imports = cWorkspace() + ImportedName("go", "shapes", "")
        val source = catalogue(imports, env = mapOf("GOPATH" to dir.resolve("gopath").toString())).source
        val listed = source.getTypeSorts(TypeSortOrigin.LIBRARIES).groups
        assertEquals(2, listed.size)
        // The streamed groups are compared as sets, so their order may differ from the listed
        // order.
        assertEquals(listed.toSet(), source.getTypeSortGroups(TypeSortOrigin.LIBRARIES).toList().toSet())
    }

    @Test
    fun `10 semantic tokens from clangd`() = runBlocking {
        cWorkspace()
        // The test needs clangd on the path. use closes the project, and with it the server, when
        // the block ends.
        LspProjectWorkspace(ws, listOf(LspModule("c", setOf("c", "h"), listOf("clangd")))).use { project ->
            val source = catalogue(project = project).source
            val tokens = source.getSemanticTokens("/main.c")
            assertTrue("function" in tokens.tokenTypes && "enumMember" in tokens.tokenTypes)
            // `main`, the first token: on line 1 at character 4, four long, a declaration.
            val chunks = tokens.data.chunked(5)
            // it[0] is a line delta and it[1] is taken as an absolute start, because main is the
            // first token on its line.
            val main = chunks.first { it[0] == 1 && it[1] == 4 }
            assertEquals("function", tokens.tokenTypes[main[3]])
            // The modifier field is a bit set, and the declaration bit sits at that modifier's
            // index in the legend.
            assertTrue(main[4] and (1 shl tokens.tokenModifiers.indexOf("declaration")) != 0)
            // `Shape` follows on the same line: its start is a delta from main's, 17 - 4.
            assertEquals(listOf(0, 13, 5), chunks[chunks.indexOf(main) + 1].take(3))
            // A path that leaves the workspace yields empty data rather than an exception.
            assertEquals(emptyList(), source.getSemanticTokens("../outside.c").data)
        }
    }

    @Test
    fun `11 caches registered and summaries read back from disk`() {
        // The registry records each cache the catalogue creates under a display name, and storage
        // keeps summaries in a directory under dir.
        val imports = cWorkspace()
        val storage = DirectoryDiskStoreFactory(dir.resolve("store"))
        val registry = ProviderRegistry()
        assertEquals(names(enums = listOf("Kind", "Shape")), catalogue(imports, registry = registry, storage = storage).group("c").names)
        assertEquals(
            setOf(
                "Library source types", "Library source types \u00b7 on disk", "Library jars", "Library jar classes",
                "Library jar packages", "Library type sorts",
            ),
            registry.providers.keys,
        )
        // Same size and time, other text: only a summary kept on disk still says Kind.
        val kinds = ws.resolve("include/kinds.h")
        // "Mind" is as long as "Kind", so the file's size is unchanged, and its modified time is
        // set back to the old value.
        val modified = Files.getLastModifiedTime(kinds)
        Files.writeString(kinds, "enum Mind { A };")
        Files.setLastModifiedTime(kinds, FileTime.fromMillis(modified.toMillis()))
        // This catalogue has a fresh registry, so Kind can come only from the summary kept in
        // storage, while a catalogue without storage parses the file again and sees Mind.
        assertEquals(names(enums = listOf("Kind", "Shape")), catalogue(imports, storage = storage).group("c").names)
        assertEquals(names(enums = listOf("Mind", "Shape")), catalogue(imports).group("c").names)
        registry.providers.values.forEach { it.clear() }
        // Once every provider that the first registry recorded has been cleared, a catalogue on
        // the same storage no longer returns the old summary.
        assertEquals(names(enums = listOf("Mind", "Shape")), catalogue(imports, storage = storage).group("c").names)
    }
}
