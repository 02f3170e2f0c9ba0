/*
 * Suspending callback for sync timings, with a noop instance ignoring them.
 */
package app.gradle

import com.altatix.languagehost.ServerSyncTiming

fun interface SyncListener {
    suspend fun onSync(timing: ServerSyncTiming)

    companion object {
        val noop: SyncListener = SyncListener {}
    }
}
