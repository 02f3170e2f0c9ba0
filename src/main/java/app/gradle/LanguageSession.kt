package app.gradle

import com.altatix.languageserver.SessionStatus
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicLong

/**
 * One language server session.
 *
 * [root] is the session's project root, [state] the client side that reports
 * the live [SessionStatus], [token] an opaque value kept with the session and
 * [logPath] the server's log file, if any. The session also records when it
 * was last used.
 */
class LanguageSession(
    val server: ServerConfig,
    val root: Path,
    val state: LanguageClient,
    val token: Any?,
    val logPath: Path?,
) {
    /**
     * Read from the client on every call, never cached.
     */
    val isReady: Boolean
        get() = state.status().value.phase == SessionStatus.Phase.READY

    // System.nanoTime() of the last use
    private val lastAccessNanos = AtomicLong(System.nanoTime())

    /**
     * nanoTime values only mean something as differences within the same JVM.
     */
    fun getLastAccessNanos(): Long = lastAccessNanos.get()

    /**
     * Atomic, so any thread may call this without locking.
     */
    fun touch() {
        lastAccessNanos.set(System.nanoTime())
    }
}
