/*
 * Closed set of server states, carrying a message, sync timestamp and optional version, a failing
 * ServerInfo, or an error text.
 */
package app.gradle

import org.eclipse.lsp4j.ServerInfo

sealed interface ServerStatus {
    class Message(val text: String) : ServerStatus
    class Synced(val timestamp: Long, val version: Long?) : ServerStatus
    class Failed(val cause: ServerInfo) : ServerStatus
    data object Starting : ServerStatus
    /**
     * Errors are non-fatal unless fatal is passed as true.
     */
    class Error(val message: String, val fatal: Boolean = false) : ServerStatus
    data object Stopped : ServerStatus
}
