/*
 * Defines how one server's custom request is relayed to another server. supportsModel decides
 * whether a method is handled here, and executeWithContext then handles it, starting the target
 * server through the given function.
 */
package app.gradle

/**
 * A handler for a custom request that a server relays to another server.
 */
interface ModelSession {
    /**
     * Suspending call that handles the request [method].
     *
     * @param method The request's method name
     * @param message The request's parameters, passed through unchanged
     * @param client The client of the server that sent the request
     * @param startServer Suspend function mapping a server definition to a client
     */
    suspend fun executeWithContext(
        method: String,
        message: Any?,
        client: LanguageClient,
        startServer: suspend (ServerConfig) -> LanguageClient?,
    )

    /**
     * True for the method names this session handles.
     */
    fun supportsModel(method: String): Boolean
}
