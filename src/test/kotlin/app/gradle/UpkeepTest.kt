/*
 * Four groups of checks. The first is the events ReadinessWatcher reports as a readiness flow
 * changes. The second is the idle policy of ServerUpkeep, choosing which servers to stop and when
 * to look again for a given memory reading. The third is saving and loading the upkeep setting.
 * The last covers LanguageSession readiness, least-recently-used ordering and ManualUpdater
 * refusing updates.
 */
package app.gradle

import com.altatix.languagehost.IdleServer
import com.altatix.languagehost.IdleVerdict
import com.altatix.languagehost.ServerUpkeep
import com.altatix.languageserver.Readiness
import com.altatix.languageserver.SessionStatus
import com.altatix.memory.MemoryPressure
import com.altatix.memory.SystemMemoryReading
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class UpkeepTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Each event is recorded as [kind, start, end, task, outcome]. The clock returns 10, 11, 12
     * and so on, one value per read, so the order of the end times shows the order of the reads.
     */
    private fun watch(status: kotlinx.coroutines.flow.Flow<Readiness?>): List<List<Any?>> {
        val events = mutableListOf<List<Any?>>()
        var clock = 10L
        val watcher = ReadinessWatcher(100.milliseconds, { clock++ }, {}) { kind, start, end, task, outcome ->
            events += listOf(kind, start, end, task, outcome)
        }
        // runTest runs on virtual time, so the one-second delay in the last case doesn't wait in
        // real time.
        runTest { watcher.awaitReady(status, started = 5, refreshed = 7) }
        return events
    }

    @Test
    fun `readiness reports the start from its beginning, each later busy period as a reload, and how it ended`() {
        // Trace: the busy "index" period ends at the first clock read (10) as the start. The next
        // busy period reads 11 and 12 as a reload. The third reads 13 and 14, and the closing null
        // ends it as stopped with no task.
        assertEquals(
            listOf(
                listOf("start", 5L, 10L, "index", "ready"),
                listOf("reload", 11L, 12L, "reindex", "ready"),
                listOf("reload", 13L, 14L, null, "stopped"),
            ),
            watch(flowOf(Readiness(true, "index"), Readiness(false), Readiness(true, "reindex"), Readiness(false), Readiness(true), null)),
        )
        // A flow that ends, or ends while not busy, reports a stopped start ending at the first
        // clock read, 10.
        assertEquals(listOf(listOf("start", 5L, 10L, null, "stopped")), watch(flowOf(null)))
        assertEquals(listOf(listOf("start", 5L, 10L, null, "stopped")), watch(flowOf(Readiness(false))))
        // When a not-busy reading holds past the 100 ms window, the start is reported ready with
        // end 7, the refreshed value given to awaitReady, and no clock read.
        assertEquals(
            listOf(listOf("start", 5L, 7L, null, "ready")),
            watch(flow { emit(Readiness(false)); delay(1.seconds); emit(null) }),
        )
    }

    private fun idle(key: String, idleFor: Duration, bytes: Long? = null, open: Boolean = false, busy: Boolean = false) =
        IdleServer(key, idleFor, bytes, open, busy)

    private fun decide(pressure: MemoryPressure, free: Double?, vararg servers: IdleServer) =
        ServerUpkeep().policy().decide(servers.toList(), SystemMemoryReading(free, pressure))

    @Test
    fun `idle servers stop sooner the less memory is free, and never while they are in use`() {
        // These two have been idle for 5 hours and use 1L shl 40 = 1,099,511,627,776 bytes, but
        // they are open or busy. They are added to most cases and never appear in a stop list.
        val inUse = arrayOf(idle("open", 5.hours, 1L shl 40, open = true), idle("busy", 5.hours, 1L shl 40, busy = true))
        // Under CRITICAL, big (3 minutes, 500 bytes) is listed before small (5 minutes, 100
        // bytes), fresh (1 minute) is kept, and the next check comes in 1 minute.
        assertEquals(
            IdleVerdict(listOf("big", "small"), 1.minutes, null),
            decide(MemoryPressure.CRITICAL, null, idle("small", 5.minutes, 100), idle("big", 3.minutes, 500), idle("fresh", 1.minutes), *inUse),
        )
        // With NORMAL pressure but only 5% free, a server idle for 5 minutes is still stopped.
        assertEquals(
            IdleVerdict(listOf("small"), 1.minutes, null),
            decide(MemoryPressure.NORMAL, 0.05, idle("small", 5.minutes, 100), *inUse),
        )
        // Under WARN, only the 30-minute server stops; the 11-minute and 1-minute ones stay even
        // though they use more memory.
        assertEquals(
            IdleVerdict(listOf("long"), 1.minutes, null),
            decide(MemoryPressure.WARN, null, idle("long", 30.minutes, 100), idle("large", 11.minutes, 200), idle("new", 1.minutes, 1000), *inUse),
        )
        // At 20% free, 9m50s of idle isn't enough to stop, and the next check is in 30 seconds.
        assertEquals(IdleVerdict(emptyList(), 30.seconds, null), decide(MemoryPressure.NORMAL, 0.2, idle("a", 9.minutes + 50.seconds), *inUse))
        // At 50% free, 4 hours idle stops a server, 2 hours doesn't, and the next check is in 10
        // minutes.
        assertEquals(
            IdleVerdict(listOf("old"), 10.minutes, null),
            decide(MemoryPressure.NORMAL, 0.5, idle("old", 4.hours), idle("kept", 2.hours), *inUse),
        )
        // With no servers there is nothing to stop and no next check, even under CRITICAL.
        assertEquals(IdleVerdict(emptyList(), null, null), decide(MemoryPressure.CRITICAL, 0.01))
        assertEquals(
            IdleVerdict(emptyList(), null, null),
            ServerUpkeep(stopIdle = false).policy().decide(listOf(idle("old", 5.hours)), SystemMemoryReading(0.01, MemoryPressure.CRITICAL)),
        )
    }

    @Test
    fun `the upkeep setting is saved and loaded, and a malformed file loads the default`() = runBlocking {
        val file = dir.resolve("settings/language-servers.json")
        // The settings folder doesn't exist yet, so saving must create it.
        ServerUpkeepStore(file).saveUpkeep(ServerUpkeep(stopIdle = false))
        assertEquals(ServerUpkeep(stopIdle = false), ServerUpkeepStore(file).loadUpkeepAsync())
        // The truncated JSON must load as the default ServerUpkeep() and not throw.
        Files.writeString(file, "{ stopIdle: ")
        assertEquals(ServerUpkeep(), ServerUpkeepStore(file).loadUpkeep())
    }

    @Test
    fun `sessions are ready with their server, least recently used first, and updates are refused with the hint`() {
        val first = FakeClient()
        val server = VueLanguageServers.vueServer
        val a = LanguageSession(server, dir, first, null, null)
        // The 1 ms sleep makes b's recorded time later than a's, so the ordering checks below
        // always give the same result.
        Thread.sleep(1)
        val b = LanguageSession(server, dir, FakeClient(), null, null)
        assertFalse(a.isReady)
        first.status.value = SessionStatus(SessionStatus.Phase.READY)
        assertTrue(a.isReady)

        assertEquals(listOf(a, b), listOf(b, a).sortedWith(RecordTimeComparator<Any>()))
        // touch makes a the most recently used, so it sorts after b.
        a.touch()
        assertEquals(listOf(b, a), listOf(a, b).sortedWith(RecordTimeComparator<Any>()))

        // The update is refused with 409, and the message ends with the server's install hint.
        val refused = kotlin.test.assertFailsWith<ToolException> { runBlocking { ManualUpdater.install(server, dir) } }
        assertEquals(409, refused.statusCode)
        assertTrue(refused.message!!.endsWith(server.installHint))
    }
}
