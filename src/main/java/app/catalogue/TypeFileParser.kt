/*
 * Parses one source file on a tree-sitter grammar and walks its tree depth first, collecting the
 * package, declared types and imports into a ParsedFile. parse turns the text into UTF-8 bytes,
 * parseTree builds the tree from those bytes, and Walk.visit recurses while carrying the dotted
 * owner path of the enclosing types. Import nodes are handled by readImports and end the descent,
 * while declaration decides whether a node names a type and of what kind. Each recorded type takes
 * the package seen so far in the walk, so a package clause must come before the declarations.
 */
package app.catalogue

import com.altatix.codeindexer.model.ImportedName
import com.altatix.codeindexer.model.TypeName
import com.altatix.sourceparser.Language
import org.treesitter.TSInputEncoding
import org.treesitter.TSLanguage
import org.treesitter.TSNode
import org.treesitter.TSParser
import org.treesitter.TSPoint
import org.treesitter.TSTree
import org.treesitter.TSTreeCursor
import org.treesitter.TreeSitterC
import org.treesitter.TreeSitterCpp
import org.treesitter.TreeSitterGo
import org.treesitter.TreeSitterPython
import org.treesitter.TreeSitterRust
import org.treesitter.TreeSitterSwift
import org.treesitter.TreeSitterTypescript

/**
 * Reads one library source file on its tree-sitter grammar: its package, the types it declares
 * (kind = the declaration keyword, owner = the enclosing types joined by ".") and its imports.
 * Namespaces, modules and extensions are listed but own nothing; types inside functions are local
 * and left out. A language with no grammar here gives an empty result.
 */
object TypeFileParser {
    class ParsedFile(
        val pkg: String?,
        val types: List<TypeName>,
        val imports: List<ImportedName>,
        /** The tree holds an ERROR or MISSING node. */
        val hasError: Boolean,
    )

    fun parse(language: Language, source: String): ParsedFile {
        /**
         * A language with no grammar gives no package, no names and no error flag.
         */
        val grammar = grammarOf(language) ?: return ParsedFile(null, emptyList(), emptyList(), false)
        val bytes = source.toByteArray(Charsets.UTF_8)
        val root = parseTree(grammar, bytes).rootNode
        /**
         * Walk slices text from the same bytes the tree indexes, because node ranges count bytes
         * and not characters: in "é" the ranges count 2 bytes, not 1 character.
         */
        val walk = Walk(language, bytes)
        /**
         * The root is visited with an empty owner, so top-level types get owner "".
         */
        walk.visit(root, "")
        return ParsedFile(walk.pkg, walk.types, walk.imports, root.hasError())
    }

    /**
     * Parses UTF-8 [bytes] on [language]'s grammar, so node byte ranges index [bytes]. The reader
     * fills a buffer of its own: tree-sitter reads into it at every offset, and [bytes] stays whole.
     */
    internal fun parseTree(language: TSLanguage, bytes: ByteArray): TSTree {
        val parser = TSParser()
        parser.setLanguage(language)
        // The reader copies at most one buffer at a time and never a negative count. For a 10-byte
        // source, offset 0 copies 10 bytes and offset 10 copies 0, which ends the input. The
        // TSPoint argument is ignored.
        return parser.parse(bytes.copyOf(), null, { buffer, offset, _: TSPoint ->
            val count = minOf(buffer.size, bytes.size - offset).coerceAtLeast(0)
            System.arraycopy(bytes, offset, buffer, 0, count)
            count
        }, TSInputEncoding.TSInputEncodingUTF8)
    }

    /**
     * Each call builds a new grammar object. Any language not listed here, such as a JVM one, gets
     * null.
     */
    private fun grammarOf(language: Language): TSLanguage? = when (language) {
        Language.PYTHON -> TreeSitterPython()
        Language.TYPESCRIPT -> TreeSitterTypescript()
        Language.GO -> TreeSitterGo()
        Language.RUST -> TreeSitterRust()
        Language.SWIFT -> TreeSitterSwift()
        Language.C -> TreeSitterC()
        Language.CPP -> TreeSitterCpp()
        else -> null
    }

    /** Kinds that are listed but own no types. */
    private val notOwners = setOf("namespace", "extension")

    /** Local scopes: nothing declared inside them can be imported. */
    private val functionNodes = setOf(
        "function_definition", "function_declaration", "method_definition", "method_declaration",
        "arrow_function", "function_expression", "function_item", "lambda",
    )

    /**
     * A Python class with any of these bases, after module prefixes and subscripts are stripped,
     * is listed as an enum.
     */
    private val pythonEnumBases = setOf("Enum", "IntEnum", "StrEnum", "Flag", "IntFlag")

    /**
     * The keys are the C and C++ specifier nodes, and the values are the kinds they are listed
     * under.
     */
    private val cSpecifiers = mapOf(
        "struct_specifier" to "struct",
        "union_specifier" to "union",
        "enum_specifier" to "enum",
        "class_specifier" to "class",
    )

    /**
     * Node types whose kind is fixed. Modules and namespaces all map to "namespace", which owns
     * nothing.
     */
    private val simpleKinds = mapOf(
        "abstract_class_declaration" to "class",
        "interface_declaration" to "interface",
        "enum_declaration" to "enum",
        "type_alias_declaration" to "type",
        "internal_module" to "namespace",
        "module" to "namespace",
        "struct_item" to "struct",
        "enum_item" to "enum",
        "union_item" to "union",
        "trait_item" to "trait",
        "type_item" to "type",
        "mod_item" to "namespace",
        "type_alias" to "type",
        "protocol_declaration" to "protocol",
        "namespace_definition" to "namespace",
    )

    private val whitespace = Regex("""\s+""")

    private val swiftImportKinds = setOf("struct", "class", "enum", "protocol", "typealias", "func", "var", "let")

    /**
     * Holds the results of one walk. visit fills pkg, types and imports as it goes, and parse
     * reads them when the walk ends.
     */
    private class Walk(private val language: Language, private val bytes: ByteArray) {
        var pkg: String? = null
        val types = ArrayList<TypeName>()
        val imports = ArrayList<ImportedName>()

        fun visit(node: TSNode, owner: String) {
            // Each call into the grammar crosses JNI, so the type is read once.
            val type = node.type
            // An import node holds no declarations, so the walk does not look inside it.
            if (readImports(node, type)) return
            var inner = owner
            val declared = declaration(node, type)
            if (declared != null) {
                val (kind, name) = declared
                add(kind, owner, name)
                // An owner prefixes the names of its children. Python class A holding class B
                // holding class C gives B owner "A" and C owner "A.B". Rust `mod m { struct S; }`
                // lists m as a namespace, but S keeps owner "".
                if (kind !in notOwners) inner = if (owner.isEmpty()) name else "$owner.$name"
            }
            when (type) {
                "package_clause" -> pkg = text(node.getNamedChild(0))
                "type_definition" -> typedefNames(node, owner)
                "export_statement" -> if (hasToken(node) { it == "default" }) {
                    // `export default class Foo {}` lists class Foo when its child is visited, and
                    // also a class named "default" here.
                    node.field("declaration")?.let { declaration(it, it.type) }?.let { (kind, _) -> add(kind, owner, "default") }
                }
            }
            // Nodes in functionNodes are still checked above, but their bodies are not walked, so
            // local types are left out.
            if (type in functionNodes) return
            for (child in node.namedChildren()) visit(child, inner)
        }

        private fun add(kind: String, owner: String, name: String) {
            // pkg is read at this moment, so a type added before the package clause has a null
            // package.
            types += TypeName(language.id, kind, pkg, owner, name)
        }

        /** The (kind, name) that [node] declares, or null. */
        private fun declaration(node: TSNode, type: String): Pair<String, String>? {
            // Cheap rejection before any field lookup, since each lookup crosses into the native
            // grammar.
            if (type != "class_definition" && type != "class_declaration" && type != "type_spec" &&
                type !in cSpecifiers && type !in simpleKinds
            ) return null
            val name = node.field("name")
            return when {
                type == "class_definition" -> pythonClassKind(node) to text(name ?: return null)
                // The Swift grammar uses class_declaration for struct, class, enum, extension and
                // so on, and its declaration_kind field holds the keyword. `extension Foo`
                // therefore gets kind "extension", which owns nothing.
                type == "class_declaration" && language == Language.SWIFT ->
                    text(node.field("declaration_kind") ?: return null) to text(name ?: return null)
                type == "class_declaration" -> "class" to text(name ?: return null)
                // A Go `type ID int` is a plain "type". Only struct and interface bodies get their
                // own kinds.
                type == "type_spec" -> when (node.field("type")?.type) {
                    "struct_type" -> "struct"
                    "interface_type" -> "interface"
                    else -> "type"
                } to text(name ?: return null)
                type in cSpecifiers -> {
                    // Only definitions with a body are listed. `struct X;` and the use in `struct
                    // X x;` are skipped.
                    if (name == null || node.field("body") == null) return null
                    cSpecifiers.getValue(type) to text(name)
                }
                // Quotes are trimmed so that TypeScript's `declare module "foo"` is listed as the
                // namespace foo.
                type in simpleKinds -> simpleKinds.getValue(type) to text(name ?: return null).trim('"', '\'')
                else -> null
            }
        }

        private fun pythonClassKind(node: TSNode): String {
            // Each base is cut to its last dotted part and the text before any subscript, so
            // `enum.Enum` gives Enum and `Protocol[T]` gives Protocol.
            val bases = node.field("superclasses")?.namedChildren().orEmpty()
                .map { text(it).substringBefore('[').substringAfterLast('.') }
            return when {
                // Enum bases are checked first, so a class with both an enum base and Protocol is
                // an enum.
                bases.any { it in pythonEnumBases } -> "enum"
                "Protocol" in bases -> "protocol"
                else -> "class"
            }
        }

        /** `typedef struct X {…} Y;` lists Y with the kind of the body it names. */
        private fun typedefNames(node: TSNode, owner: String) {
            // The typedef's type must be a C specifier with a body. `typedef struct X Y;` lists
            // nothing here.
            val body = node.field("type") ?: return
            val kind = cSpecifiers[body.type] ?: return
            if (body.field("body") == null) return
            for (index in 0 until node.childCount) {
                val child = node.getChild(index)
                // Only plain type_identifier declarators are listed. `typedef struct {…} A, *B;`
                // lists A, since *B is a pointer declarator. A named struct inside the typedef is
                // also listed when the walk reaches it.
                if (node.getFieldNameForChild(index) == "declarator" && child.type == "type_identifier") {
                    add(kind, owner, text(child))
                }
            }
        }

        /** Adds the imports [node] holds; true when it is an import, which holds no types. */
        private fun readImports(node: TSNode, type: String): Boolean {
            when (type) {
                "import_statement" -> if (language == Language.PYTHON) pythonImport(node) else typeScriptImport(node)
                "import_from_statement" -> pythonFromImport(node)
                "export_statement" -> typeScriptReexport(node, stringContent(node.field("source") ?: return false))
                "import_spec" -> {
                    // A Go spec keeps the whole path, without its quote or backtick, as the
                    // qualifier with an empty name. `f "fmt"` gives ("fmt", "", "f"). A spec with
                    // no path still counts as an import.
                    val path = node.field("path") ?: return true
                    import(raw(path).trim('"', '`'), "", node.field("name")?.let { text(it) })
                }
                "use_declaration" -> rustUse(node.field("argument") ?: return true, "")
                "import_declaration" -> if (language == Language.SWIFT) swiftImport(node) else return false
                "preproc_include" -> {
                    val path = node.field("path") ?: return true
                    // `<stdio.h>` and `"foo.h"` give stdio.h and foo.h. An include of any other
                    // form adds nothing but still ends the descent.
                    if (path.type == "system_lib_string" || path.type == "string_literal") {
                        import(raw(path).trim('<', '>', '"'), "")
                    }
                }
                else -> return false
            }
            // Every handled import type ends the descent, even one that added nothing.
            return true
        }

        private fun import(qualifier: String, name: String, alias: String? = null) {
            imports += ImportedName(language.id, qualifier, name, alias)
        }

        private fun pythonImport(node: TSNode) {
            for (name in node.fields("name")) {
                // `import a.b as c` gives ("a.b", "*", "c"), and `import os` gives ("os", "*").
                if (name.type == "aliased_import") import(text(name.field("name")!!), "*", name.field("alias")?.let { text(it) })
                else import(text(name), "*")
            }
        }

        private fun pythonFromImport(node: TSNode) {
            val module = text(node.field("module_name") ?: return)
            // `from m import *` gives (m, "*"). `from m import A as B` gives (m, A, B).
            if (node.namedChildren().any { it.type == "wildcard_import" }) import(module, "*")
            for (name in node.fields("name")) {
                if (name.type == "aliased_import") import(module, text(name.field("name")!!), name.field("alias")?.let { text(it) })
                else import(module, text(name))
            }
        }

        private fun typeScriptImport(node: TSNode) {
            val module = stringContent(node.field("source") ?: return)
            // A side-effect import such as `import "m"` has no clause and adds nothing.
            val clause = node.namedChildren().firstOrNull { it.type == "import_clause" } ?: return
            for (part in clause.namedChildren()) {
                // `import D, * as ns, { A as B } from "m"` gives (m, default, D), (m, *, ns) and
                // (m, A, B).
                when (part.type) {
                    "identifier" -> import(module, "default", text(part))
                    "namespace_import" -> import(module, "*", text(part.getNamedChild(0)))
                    "named_imports" -> for (spec in part.namedChildren()) {
                        if (spec.type == "import_specifier") {
                            import(module, text(spec.field("name")!!), spec.field("alias")?.let { text(it) })
                        }
                    }
                }
            }
        }

        /** Re-exports from [module]; an export with no source is of this file's own declarations. */
        private fun typeScriptReexport(node: TSNode, module: String) {
            val parts = node.namedChildren()
            val clause = parts.firstOrNull { it.type == "export_clause" }
            val namespace = parts.firstOrNull { it.type == "namespace_export" }
            when {
                clause != null -> for (spec in clause.namedChildren()) {
                    // `export { A, B } from "m"` gives (m, A) and (m, B). The export specifier's
                    // alias is not recorded.
                    if (spec.type == "export_specifier") import(module, text(spec.field("name")!!))
                }
                namespace != null -> import(module, "*", text(namespace.getNamedChild(0)))
                else -> import(module, "*")
            }
        }

        /** `use` trees: each leaf under its [prefix] joined by `::`. */
        private fun rustUse(node: TSNode, prefix: String) {
            // Joins the prefix and the path text with "::", dropping an empty prefix or a missing
            // path.
            fun join(path: TSNode?) = listOfNotNull(prefix.ifEmpty { null }, path?.let { text(it) }).joinToString("::")
            // `use a::b::C;` gives ("a::b", "C"). `use a::{B, c::D as E};` gives ("a", "B") and
            // ("a::c", "D", "E"). `use a::*;` gives ("a", "*"). A bare `use std;` gives qualifier
            // "" and name "std".
            when (node.type) {
                "scoped_identifier" -> import(join(node.field("path")), text(node.field("name")!!))
                "use_as_clause" -> {
                    val path = node.field("path")!!
                    val alias = text(node.field("alias")!!)
                    if (path.type == "scoped_identifier") import(join(path.field("path")), text(path.field("name")!!), alias)
                    else import(prefix, text(path), alias)
                }
                "scoped_use_list" -> {
                    val inner = join(node.field("path"))
                    // A nested list passes its joined path down as the prefix, so each leaf gets
                    // its full path.
                    node.field("list")?.namedChildren()?.forEach { rustUse(it, inner) }
                }
                "use_wildcard" -> import(join(node.namedChildren().firstOrNull()), "*")
                else -> import(prefix, text(node))
            }
        }

        private fun swiftImport(node: TSNode) {
            val path = text(node.namedChildren().firstOrNull { it.type == "identifier" } ?: return)
            // `import Foundation` gives ("Foundation", ""). `import struct Foundation.Date` gives
            // ("Foundation", "Date"). Only a kinded import with a dot is split, at its last dot.
            if (hasToken(node) { it in swiftImportKinds } && '.' in path) import(path.substringBeforeLast('.'), path.substringAfterLast('.'))
            else import(path, "")
        }

        private fun stringContent(node: TSNode): String = raw(node).trim('"', '\'')

        /** Whether [node] has an anonymous token (a keyword) that [matches]. */
        private fun hasToken(node: TSNode, matches: (String) -> Boolean): Boolean =
            (0 until node.childCount).any { !node.getChild(it).isNamed && matches(node.getChild(it).type) }

        /** The source text of [node], as written: string literals keep their spaces. */
        private fun raw(node: TSNode): String = node.textIn(bytes)

        /** A name or path of [node], without the spaces that may stand between its tokens. */
        private fun text(node: TSNode): String = raw(node).replace(whitespace, "")

        // A missing field comes back as a node whose isNull is true. This turns it into a Kotlin
        // null, so ?: and ?.let can be used.
        private fun TSNode.field(name: String): TSNode? = getChildByFieldName(name).takeUnless { it.isNull }

        // Collects every child under one field name, for fields that repeat: `import a, b` gives
        // two name nodes.
        private fun TSNode.fields(name: String): List<TSNode> =
            (0 until childCount).filter { getFieldNameForChild(it) == name }.map { getChild(it) }
    }
}

/** The source text of this node, sliced by its byte range from the UTF-8 [bytes] that [TypeFileParser.parseTree] parsed. */
internal fun TSNode.textIn(bytes: ByteArray): String = String(bytes, startByte, endByte - startByte, Charsets.UTF_8)

/** The named children, read with a cursor: indexed child access starts from the first child on every call. */
internal fun TSNode.namedChildren(): List<TSNode> {
    val cursor = TSTreeCursor(this)
    val children = ArrayList<TSNode>()
    // A leaf has no first child, so it gets an empty list.
    if (cursor.gotoFirstChild()) {
        do {
            val child = cursor.currentNode()
            if (child.isNamed) children += child
        } while (cursor.gotoNextSibling())
    }
    return children
}
