/*
 * Turns a snapshot of servers and a memory reading into an IdleVerdict. decide picks exactly one
 * tier (critical, warn or normal), and the private helpers rank candidates and compute the recheck
 * delay. retainMaxBytes is null in every returned verdict.
 */
package app.gradle

import com.altatix.languagehost.IdleServer
import com.altatix.languagehost.IdleVerdict
import com.altatix.memory.MemoryPressure
import com.altatix.memory.SystemMemoryReading
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Duration.Companion.hours

/**
 * Decides which idle servers to stop, and how soon to check again. Under critical memory pressure
 * every stoppable server idle for at least two minutes is stopped; under warn pressure only the
 * heaviest one idle for at least ten minutes; otherwise those idle for at least three hours.
 * Pure function of a snapshot.
 */
internal class IdleServerPolicy : IdlePolicy {
    override fun decide(
        servers: List<IdleServer>,
        reading: SystemMemoryReading,
    ): IdleVerdict {
        // With no servers the recheck delay is null; every other branch always returns a non-null
        // duration.
        if (servers.isEmpty()) {
            return IdleVerdict(stop = emptyList(), recheckAfter = null, retainMaxBytes = null)
        }
        val freeFraction = reading.freeFraction
        val stoppable = servers.filter { it.stoppable }
        // Either the reported pressure or a low free fraction is enough. Critical is tested first
        // because any fraction under 0.10 also passes the 0.25 warn test.
        val memoryCritical =
            reading.pressure == MemoryPressure.CRITICAL ||
                (freeFraction != null && freeFraction < 0.10)
        val memoryWarn =
            reading.pressure == MemoryPressure.WARN ||
                (freeFraction != null && freeFraction < 0.25)

        if (memoryCritical) {
            // Every qualifying server is stopped, so the sort only orders the stop list: largest
            // resident size first, and on ties the longest idle first.
            val toStop =
                stoppable
                    .filter { it.idleFor >= SHORT_IDLE_LIMIT }
                    .sortedWith(ResidentBytesComparator().thenByDescending { it.idleFor })
            return IdleVerdict(
                stop = toStop.map { it.key },
                recheckAfter = MINIMAL_IDLE_LIMIT,
                retainMaxBytes = null,
            )
        }

        if (memoryWarn) {
            // The weight favours long idleness as well as size. For example, 500 MB idle 1200 s
            // (6e11) beats 800 MB idle 600 s (4.8e11).
            val warnCandidate =
                stoppable.filter { it.idleFor >= MEDIUM_IDLE_LIMIT }.maxByOrNull { it.residentMemoryWeight() }
            val toStop = listOfNotNull(warnCandidate)
            // After a stop, recheck in one minute. Otherwise wait until the nearest stoppable
            // server reaches ten minutes idle.
            return IdleVerdict(
                stop = toStop.map { it.key },
                recheckAfter =
                    if (warnCandidate != null) MINIMAL_IDLE_LIMIT
                    else stoppable.remainingIdleUntilExpiry(MEDIUM_IDLE_LIMIT),
                retainMaxBytes = null,
            )
        }

        val idleExpired =
            stoppable
                .filter { it.idleFor >= LONG_IDLE_LIMIT }
                .sortedWith(ResidentBytesComparator().thenByDescending { it.idleFor })
        // Servers being stopped are removed so the backoff reflects only servers that stay
        // running.
        val keptServers = stoppable - idleExpired.toSet()
        val idleBackoff = keptServers.remainingIdleUntilExpiry(LONG_IDLE_LIMIT)
        return IdleVerdict(
            stop = idleExpired.map { it.key },
            recheckAfter = idleBackoff,
            retainMaxBytes = null,
        )
    }

    private fun IdleServer.residentMemoryWeight(): Double {
        // An unknown or non-positive size counts as 1 byte, and idleness under a second counts as
        // 1 second, so every weight is positive.
        val bytes = residentBytes?.takeIf { it > 0 } ?: 1L
        val idleWeight = idleFor.inWholeSeconds.coerceAtLeast(1L)
        return bytes.toDouble() * idleWeight.toDouble()
    }

    /**
     * The smallest remaining time is clamped to 30 s–10 min. An empty collection gives 10 min. For
     * example, a 3 h limit with 2 h 59 m 50 s idle leaves 10 s, which becomes 30 s.
     */
    private fun Collection<IdleServer>.remainingIdleUntilExpiry(limit: Duration): Duration =
        minOfOrNull { limit - it.idleFor }
            ?.coerceIn(MIN_IDLE_WINDOW, MAX_IDLE_WINDOW)
            ?: MAX_IDLE_WINDOW

    /** Orders servers by resident memory, largest first; unknown sizes count as zero. */
    private class ResidentBytesComparator : java.util.Comparator<IdleServer> {
        /**
         * A null residentBytes sorts as 0, after every known size.
         */
        private val delegate =
            compareByDescending<IdleServer> { it.residentBytes ?: 0L }

        override fun compare(first: IdleServer, second: IdleServer): Int {
            return delegate.compare(first, second)
        }
    }

    companion object {
        private val MIN_IDLE_WINDOW = 30.seconds
        private val MAX_IDLE_WINDOW = 10.minutes
        private val SHORT_IDLE_LIMIT = 2.minutes
        private val MINIMAL_IDLE_LIMIT = 1.minutes
        private val MEDIUM_IDLE_LIMIT = 10.minutes
        private val LONG_IDLE_LIMIT = 3.hours
    }
}
