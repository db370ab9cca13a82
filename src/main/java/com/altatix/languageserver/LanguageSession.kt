package com.altatix.languageserver

/** A running language-server session of the host; the host's language-server layer implements it. */
interface LanguageSession {
    fun executor(): LanguageServerExecutor
}
