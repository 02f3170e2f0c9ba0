/*
 * Records one server sync of a project by its start and end times, and derives the elapsed
 * milliseconds; the companion holds shared string labels.
 */
package com.altatix.languagehost

import java.nio.file.Path

/** How long a server took to (re)sync its project. */
public data class ServerSyncTiming(
  val folder: Path,
  val project: Path,
  val adapterId: String,
  val kind: String,
  val startedAt: Long,
  val endedAt: Long,
  val task: String?,
  val outcome: String,
) {
  /**
   * Clamped at zero, so endedAt 100 with startedAt 150 gives 0 rather than -50.
   */
  public val millis: Long get() = (endedAt - startedAt).coerceAtLeast(0)

  public companion object {
    public const val START: String = "start"
    public const val RELOAD: String = "reload"
    public const val READY: String = "ready"
    public const val STOPPED: String = "stopped"
    public const val FAILED: String = "failed"
  }
}
