package com.altatix.languageserver

/** A language server answered a request with an error, or could not be reached. */
class LanguageServerFailure(message: String, cause: Throwable? = null) : Exception(message, cause)
