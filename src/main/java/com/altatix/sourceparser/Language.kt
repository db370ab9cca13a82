package com.altatix.sourceparser

/**
 * A source language the parsers know.
 *
 * @property id the language's id, as the code indexer writes it.
 * @property family languages of one family share a group (C and C++ share their headers).
 * @property code whether the language declares types that the highlighter groups.
 */
enum class Language(val id: String, val family: String, val code: Boolean = true) {
    JAVA("java", "jvm"),
    KOTLIN("kotlin", "jvm"),
    SCALA("scala", "jvm"),
    GROOVY("groovy", "jvm"),
    PYTHON("python", "python"),
    TYPESCRIPT("typescript", "typescript"),
    GO("go", "go"),
    RUST("rust", "rust"),
    SWIFT("swift", "swift"),
    C("c", "c"),
    CPP("cpp", "c"),
    BASH("bash", "bash", code = false),
    ;

    companion object {
        /** A `.h` header is C++ when its head holds one of these C++-only keywords. */
        private val cppHead = Regex("""\b(namespace|class|template)\b""")

        /**
         * The language of the file [name], or null when the extension is unknown. [head] supplies
         * the start of the file and is read only for a `.h` header.
         */
        fun fromFileName(name: String, head: () -> String): Language? =
            when (name.substringAfterLast('.', "")) {
                "py", "pyi" -> PYTHON
                "ts", "mts", "cts" -> TYPESCRIPT
                "go" -> GO
                "rs" -> RUST
                "swift", "swiftinterface" -> SWIFT
                "c" -> C
                "cc", "cpp", "cxx", "hpp", "hh", "hxx" -> CPP
                "h" -> if (cppHead.containsMatchIn(head())) CPP else C
                "java" -> JAVA
                "kt", "kts" -> KOTLIN
                "scala" -> SCALA
                "groovy" -> GROOVY
                "sh", "bash" -> BASH
                else -> null
            }
    }
}
