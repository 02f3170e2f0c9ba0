package app.gradle

import com.altatix.languageserver.Readiness
import kotlin.time.Duration
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.takeWhile

/**
 * Follows the server's readiness flow and reports its busy periods.
 */
class ReadinessWatcher(
  private val startTimeout: Duration,
  private val versionSource: () -> Long,
  private val stateListener: (Long?) -> Unit,
  private val reporter: suspend (String, Long, Long, String?, String) -> Unit,
) {

  /**
   * Tracks busy periods in the readiness flow and reports each one that ends as ready.
   */
  private inner class ReadinessCollector(
    var busySince: Long?,
    var task: String?,
    var kind: String,
  ) : FlowCollector<Readiness?> {

    override suspend fun emit(value: Readiness?) {
      if (value == null) return
      if (value.busy) {
        if (busySince == null) {
          busySince = versionSource()
          task = value.task
          stateListener(busySince)
        } else if (task == null) {
          task = value.task
        }
      } else busySince?.let { started ->
        val completed = versionSource()
        busySince = null
        stateListener(null)
        reporter(kind, started, completed, task, "ready")
        task = null
        // Every period reported after the first one is labelled a reload.
        kind = "reload"
      }
    }
  }

  /**
   * Waits, up to [startTimeout], for the first busy readiness (or the end of the flow) and then
   * follows the flow until it ends, reporting each completed busy period. If the flow ends
   * before anything is busy, a stopped event is reported at once; if the wait times out, the
   * span from [started] to [refreshed] is reported as ready.
   */
  suspend fun awaitReady(status: Flow<Readiness?>, started: Long, refreshed: Long) {
    // The predicate matches a busy value or a null one. Wrapping the match in a list keeps a
    // matched null apart from the null that withTimeoutOrNull returns on timeout.
    val firstActivity = withTimeoutOrNull(startTimeout) { listOf(status.firstOrNull { it?.busy != false }) }
    val firstBusy = firstActivity?.single()
    var busySince: Long? = null
    var task: String? = null
    var kind = "start"
    if (firstActivity != null) {
      if (firstBusy == null) {
        stateListener(null)
        reporter("start", started, versionSource(), null, "stopped")
        return
      }
      // The first busy period is timed from started, not from when busy was seen.
      busySince = started
      task = firstBusy.task
    } else {
      reporter("start", started, refreshed, null, "ready")
      kind = "reload"
    }
    stateListener(busySince)
    val collector = ReadinessCollector(busySince, task, kind)
    // A null readiness ends collection, so anything emitted after it is ignored.
    status.takeWhile { it != null }.collect(collector)
    stateListener(null)
    // A busy period still open when the flow ends is reported as stopped.
    collector.busySince?.let {
      reporter(collector.kind, it, versionSource(), collector.task, "stopped")
    }
  }
}
