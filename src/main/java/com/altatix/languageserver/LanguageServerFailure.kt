package com.altatix.languageserver

/** A request to a language server that failed. */
class LanguageServerFailure(message: String, cause: Throwable? = null) : Exception(message, cause)
