package app.gradle

import com.altatix.languageserver.SessionStatus
import kotlinx.coroutines.flow.StateFlow
import org.eclipse.lsp4j.jsonrpc.json.JsonRpcMethod

/**
 * The host's connection to one running language server; the host hands it in. A failed request
 * throws [com.altatix.languageserver.LanguageServerFailure].
 */
interface LanguageClient {
    /** The session's live status. */
    fun status(): StateFlow<SessionStatus>

    /** Sends the request [method] with [params] and waits for its result. */
    suspend fun <T> request(method: JsonRpcMethod, params: Any?): T?

    /** Asks the server to run [command] with [arguments] (`workspace/executeCommand`). */
    suspend fun executeCommand(command: String, arguments: List<Any?>): Any?

    /** Sends the notification [method] with [params] to the editor side. */
    suspend fun notify(method: String, params: Any?)
}
