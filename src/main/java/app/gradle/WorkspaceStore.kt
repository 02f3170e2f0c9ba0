package app.gradle

import java.nio.file.Path

/** The host's servers and their sessions; the host hands it in. */
interface WorkspaceStore {
    /** The server that handles files with this [key] (a path or file name), or null. */
    fun findServerFor(key: String): ServerConfig?

    /** Starts [server] in [folder], or reuses its session there; null when it cannot run. */
    suspend fun startServer(server: ServerConfig, folder: Path): LanguageClient?

    fun d(key: String, value: Boolean)
}

/** The action a relayed request runs: starts (or reuses) the server it names for [path] through [store]. */
fun relayAction(store: WorkspaceStore, path: Path): suspend (ServerConfig) -> LanguageClient? =
    { server -> store.startServer(server, path) }
