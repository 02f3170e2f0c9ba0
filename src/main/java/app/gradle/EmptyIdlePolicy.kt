/*
 * Supplies an IdlePolicy that returns the same verdict, an empty server list and two nulls, for
 * any input.
 */
package app.gradle

import com.altatix.languagehost.IdleServer
import com.altatix.languagehost.IdleVerdict
import com.altatix.memory.SystemMemoryReading

/**
 * An [IdlePolicy] whose verdict names no servers.
 */
object EmptyIdlePolicy : IdlePolicy {
    /**
     * Neither argument is read, so an empty server list or any memory reading gives the same
     * result.
     */
    override fun decide(
        servers: List<IdleServer>,
        memory: SystemMemoryReading,
    ): IdleVerdict = IdleVerdict(emptyList(), null, null)
}
