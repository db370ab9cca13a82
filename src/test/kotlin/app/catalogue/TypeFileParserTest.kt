/*
 * Checks that TypeFileParser.parse reports the type declarations and imports it should for Python,
 * TypeScript, Go, Rust, Swift, C and C++, and that SourceTypeCache decodes its own encoding of a
 * ModuleSummary. Every language test goes through read, which trims the indent of the source,
 * parses it and flattens the result to string sets. Because the results are sets, order and
 * duplicates never affect an assertion. read also returns the parsed file, so tests can check pkg
 * and hasError on it.
 */
package app.catalogue

import com.altatix.highlighter.TypeSort
import com.altatix.highlighter.source.ModuleImport
import com.altatix.sourceparser.Language
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class TypeFileParserTest {
    /** Types as "kind owner.name", imports as "qualifier|name|alias". */
    private fun read(language: Language, source: String): Triple<Set<String>, Set<String>, TypeFileParser.ParsedFile> {
        val file = TypeFileParser.parse(language, source.trimIndent())
        // An empty owner adds no prefix: a top-level E gives "enum E", while Inner owned by E
        // gives "class E.Inner".
        val types = file.types.map { "${it.kind} ${if (it.owner.isEmpty()) "" else it.owner + "."}${it.name}" }.toSet()
        // A null alias becomes empty, so "m|A|" means no alias; a Go blank import keeps "_" as its
        // alias.
        val imports = file.imports.map { "${it.qualifier}|${it.name}|${it.alias ?: ""}" }.toSet()
        return Triple(types, imports, file)
    }

    @Test
    fun python() {
        val (types, imports, file) = read(Language.PYTHON, """
            import a.b
            import numpy as np
            from m import A, B as C
            from m import *
            from .m import X
            from .. import x
            class E(enum.Enum):
                class Inner: pass
            @dataclass
            class P(typing.Protocol): pass
            class F(IntFlag): pass
            class K(Base, metaclass=Meta): pass
            def f():
                class Local: pass
        """)
        // The enum.Enum and IntFlag bases both give kind enum, and typing.Protocol gives protocol.
        // A metaclass keyword leaves K a plain class, and a class declared inside a function is
        // not reported.
        assertEquals(setOf("enum E", "class E.Inner", "protocol P", "enum F", "class K"), types)
        // Whole-module imports use the name "*", with their alias if any. Relative imports keep
        // their leading dots in the qualifier.
        assertEquals(setOf("a.b|*|", "numpy|*|np", "m|A|", "m|B|C", "m|*|", ".m|X|", "..|x|"), imports)
        assertFalse(file.hasError)
        // An unclosed parenthesis must set hasError.
        assertTrue(read(Language.PYTHON, "class A(:\n  pass").third.hasError)
    }

    @Test
    fun typeScript() {
        val (types, imports) = read(Language.TYPESCRIPT, """
            import { A, B as C } from "m";
            import D from "m2";
            import * as ns from "m3";
            import type { T } from "m4";
            export { A, B as C2 } from "m5";
            export * from "m6";
            export * as ns2 from "m7";
            export default class X {}
            export abstract class Ab {}
            export const enum CE { A }
            type Al = string;
            interface I { x: number }
            declare module "foo" {
              export interface FI {}
              namespace Inner { class K {} }
            }
            declare namespace NS { enum NE {} }
        """)
        // The default-exported class appears twice, as X and as default. Declarations inside
        // declare module and namespace bodies carry no owner, and the module string "foo" becomes
        // namespace foo.
        assertEquals(
            setOf(
                "class X", "class default", "class Ab", "enum CE", "type Al", "interface I", "namespace foo",
                "interface FI", "namespace Inner", "class K", "namespace NS", "enum NE",
            ),
            types,
        )
        // Type-only imports count as imports. Re-exports keep the original names (m5|B|, not C2),
        // while export * as ns2 keeps its alias, and a default import is named "default" with the
        // local name as alias.
        assertEquals(
            setOf("m|A|", "m|B|C", "m2|default|D", "m3|*|ns", "m4|T|", "m5|A|", "m5|B|", "m6|*|", "m7|*|ns2"),
            imports,
        )
    }

    @Test
    fun go() {
        val (types, imports, file) = read(Language.GO, """
            package foo
            import "fmt"
            import (
              h "net/http"
              _ "embed"
            )
            type S struct{}
            type I interface{}
            type T int
            type A = string
        """)
        assertEquals("foo", file.pkg)
        // Both an alias (type A = string) and a defined type (type T int) report kind type.
        assertEquals(setOf("struct S", "interface I", "type T", "type A"), types)
        // The import path is the qualifier, the name stays empty, and a local name becomes the
        // alias.
        assertEquals(setOf("fmt||", "net/http||h", "embed||_"), imports)
    }

    @Test
    fun rust() {
        val (types, imports) = read(Language.RUST, """
            use a::b::C;
            use a::b::C as D;
            use a::b::{self, C, d::E};
            use a::*;
            pub use ::std::fmt;
            struct St;
            enum En { A }
            union Un { a: u32 }
            pub trait Tr {}
            type Al = u8;
            mod m { pub struct Inner; }
            fn f() { struct Local; }
        """)
        // A module becomes a namespace, its struct is reported without an owner, and a struct
        // inside a function body is left out.
        assertEquals(setOf("struct St", "enum En", "union Un", "trait Tr", "type Al", "namespace m", "struct Inner"), types)
        // A brace list splits into one import per leaf: a nested d::E joins d onto the qualifier,
        // self stays a name, and a leading :: is kept.
        assertEquals(setOf("a::b|C|", "a::b|C|D", "a::b|self|", "a::b::d|E|", "a|*|", "::std|fmt|"), imports)
    }

    @Test
    fun swift() {
        val (types, imports) = read(Language.SWIFT, """
            import Foundation
            import Darwin.C
            import struct Foundation.Date
            @_exported import Combine
            public class K { struct Inner {} }
            enum E { case a }
            actor Ac {}
            protocol P {}
            extension K { enum X {} }
        """)
        // Types nested in a class take it as owner, but enum X inside the extension has none; the
        // extension itself is reported as kind extension.
        assertEquals(
            setOf("class K", "struct K.Inner", "enum E", "actor Ac", "protocol P", "extension K", "enum X"),
            types,
        )
        // A kinded import splits its last component off as the name, a submodule import keeps the
        // whole path as qualifier, and the attribute is ignored.
        assertEquals(setOf("Foundation||", "Darwin.C||", "Foundation|Date|", "Combine||"), imports)
    }

    @Test
    fun cAndCpp() {
        val (types, imports) = read(Language.C, """
            #include <a/b.h>
            #include "x.h"
            #include "my file.h"
            #ifdef FOO
            #include <y.h>
            #endif
            struct P { int x; };
            struct Fwd;
            typedef struct X { int a; } Y;
            typedef enum { A, B } Z;
            union U { int a; };
        """)
        // The forward declaration Fwd is not reported. A typedef of a tagged struct reports both X
        // and Y, and an anonymous enum takes the typedef name.
        assertEquals(setOf("struct P", "struct X", "struct Y", "enum Z", "union U"), types)
        // Angle and quoted includes alike give just the path, spaces included, and an include
        // inside #ifdef still counts.
        assertEquals(setOf("a/b.h||", "x.h||", "my file.h||", "y.h||"), imports)

        // Only the first component, the type set, is needed here.
        val (cppTypes) = read(Language.CPP, """
            namespace std { class vector { struct It {}; }; }
            template <typename T> class Tpl { enum class Mode { A }; };
            class Fwd;
        """)
        // The template class is reported, and its enum class becomes an enum owned by Tpl. vector
        // owns It, but vector itself takes no owner from namespace std.
        assertEquals(setOf("namespace std", "class vector", "struct vector.It", "class Tpl", "enum Tpl.Mode"), cppTypes)
    }

    @Test
    fun `summary codec reads its own bytes and refuses damaged ones`() {
        val summary = ModuleSummary("shapes", mapOf("Shape" to TypeSort.INTERFACE, "Mode" to TypeSort.ENUM), listOf(ModuleImport(".m", "*")))
        val bytes = SourceTypeCache.encode(summary)
        val decoded = SourceTypeCache.decode(bytes)!!
        // Comparing the three fields as lists checks them in a single assertion.
        assertEquals(listOf(summary.packageName, summary.typeSorts, summary.imports), listOf(decoded.packageName, decoded.typeSorts, decoded.imports))
        // Input that is one byte short must decode to null rather than throw.
        assertNull(SourceTypeCache.decode(bytes.copyOf(bytes.size - 1)))
        // Input with one byte near the end overwritten must also be refused.
        assertNull(SourceTypeCache.decode(bytes.copyOf().also { it[it.size - 10] = 0x7f }))
    }
}
