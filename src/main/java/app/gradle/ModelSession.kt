package app.gradle

/**
 * A handler for a custom request that a server relays to another server.
 */
interface ModelSession {
    /**
     * Suspending call that runs [action] for the given model name.
     *
     * @param modelName The model name
     * @param context Additional argument passed through unchanged
     * @param bootstrapClient Client value passed alongside the action
     * @param action Suspend function mapping a server definition to a client
     */
    suspend fun executeWithContext(
        modelName: String,
        context: Any?,
        bootstrapClient: LanguageClient,
        action: suspend (ServerConfig) -> LanguageClient?,
    )

    fun supportsModel(modelName: String): Boolean
}
