/*
 * Wraps a session's one phase, from starting through ready to stopped.
 */
package com.altatix.languageserver

/** Where a language server session is in its life. */
data class SessionStatus(val phase: Phase) {
    enum class Phase { STARTING, READY, STOPPED }
}
