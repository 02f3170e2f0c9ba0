package com.altatix.languagehost

import kotlin.time.Duration

/**
 * A running server, how long it has been idle, and whether it can be stopped:
 * only when it neither [holdsOpenFiles] nor is [busy].
 */
public data class IdleServer(
  val key: String,
  val idleFor: Duration,
  val residentBytes: Long?,
  val holdsOpenFiles: Boolean,
  val busy: Boolean,
) {
  /**
   * Idle time and resident size play no part here; either flag alone keeps a server running.
   */
  public val stoppable: Boolean get() = !holdsOpenFiles && !busy
}
