package com.altatix.languageserver

/** One readiness report of a server: whether it is [busy], and with what [task] when it says. */
data class Readiness(val busy: Boolean, val task: String? = null)
