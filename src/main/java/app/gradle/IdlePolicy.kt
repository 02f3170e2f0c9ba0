package app.gradle

import com.altatix.languagehost.IdleServer
import com.altatix.languagehost.IdleVerdict
import com.altatix.memory.SystemMemoryReading

/**
 * Implementations turn idle servers and one memory reading into a single verdict.
 */
interface IdlePolicy {
    /** Decides an [IdleVerdict] for the given idle servers and memory reading. */
    fun decide(
        servers: List<IdleServer>,
        memory: SystemMemoryReading,
    ): IdleVerdict
}
