/*
 * Suspending coroutine body that waits for a LanguageClient, then has the ModelSession execute the
 * named relay with the payload, that client and an action built from the store and path. Failures
 * are printed to stderr and swallowed, except cancellation.
 */
package app.gradle

import java.nio.file.Path
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

internal class RelayTask(
    private val host: ModelSession,
    private val relayName: String,
    private val payload: Any,
    private val deferred: CompletableDeferred<LanguageClient>,
    private val store: WorkspaceStore,
    private val path: Path
) : suspend (CoroutineScope) -> Unit {
    suspend fun invokeTyped(scope: CoroutineScope) {
        try {
            // Suspends until the client is supplied; if the deferred completes exceptionally, the
            // failure is thrown here.
            val client = deferred.await()
            host.executeWithContext(relayName, payload, client, relayAction(store, path))
        } catch (e: CancellationException) {
            // This catch must come before the generic one, because CancellationException is an
            // Exception and would otherwise be swallowed, stopping cancellation from propagating.
            throw e
        } catch (e: Exception) {
            System.err.println("Language host: relaying $relayName failed: $e")
        }
    }

    override suspend fun invoke(scope: CoroutineScope) {
        invokeTyped(scope)
    }
}
