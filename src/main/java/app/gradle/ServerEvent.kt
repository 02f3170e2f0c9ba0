/*
 * Server events either carry a ServerInfo payload or a key with an optional value.
 */
package app.gradle

import org.eclipse.lsp4j.ServerInfo

sealed interface ServerEvent {
    class Payload(val value: ServerInfo) : ServerEvent
    class Keyed(val key: String, val value: String? = null) : ServerEvent
}
