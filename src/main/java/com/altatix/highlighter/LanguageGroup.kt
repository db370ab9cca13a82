package com.altatix.highlighter

import com.altatix.sourceparser.Language

/**
 * A group of languages that are searched together in a mixed-language search.
 *
 * Every code language belongs to exactly one group: the JVM-family languages share the [JVM] group,
 * and every other code language is grouped with the languages of its family.
 */
data class LanguageGroup(
    val id: String,
    val languages: List<String>,
) {
    /**
     * Properties initialize in declaration order, so [JVM_LANGUAGES] must precede [ALL], and [ALL]
     * must precede [byLanguage] and [JVM]. Because `groupBy` partitions the languages, each
     * language id lands in one group.
     */
    companion object {
        /** The group id for the JVM-family languages. */
        private const val JVM_ID = "jvm"

        /**
         * The languages that share the JVM symbol namespace and may reference one another; the code
         * languages that aren't part of this set are grouped by their family.
         */
        private val JVM_LANGUAGES = setOf(Language.JAVA, Language.KOTLIN, Language.SCALA, Language.GROOVY)

        /**
         * All language groups, derived from the static [Language.entries]: the JVM family becomes
         * one group, and every other code language joins the group of its family (id = the family).
         */
        val ALL: List<LanguageGroup> =
            Language.entries
                .filter { it.code }
                .groupBy { if (it in JVM_LANGUAGES) JVM_ID else it.family }
                .map { (id, entries) -> LanguageGroup(id, entries.map { it.id }) }

        /** Lookup each language id to its group (ungrouped languages absent). */
        private val byLanguage = ALL.flatMap { g -> g.languages.map { it to g } }.toMap()

        /**
         * Throws during class initialization when no group has id `jvm`, which happens when no
         * JVM-family language is marked as code.
         */
        val JVM: LanguageGroup = ALL.single { it.id == JVM_ID }

        /** The group containing [language], or `null` when no group contains it. */
        fun findByLanguage(language: String): LanguageGroup? = byLanguage[language]
    }
}
