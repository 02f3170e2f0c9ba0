package com.altatix.languagehost

import app.gradle.EmptyIdlePolicy
import app.gradle.IdlePolicy
import app.gradle.IdleServerPolicy

/**
 * Upkeep for running servers: whether to stop them when they are idle.
 */
public data class ServerUpkeep(
  val stopIdle: Boolean = true,
) {
  /**
   * Each call with stopIdle on builds a new IdleServerPolicy; otherwise EmptyIdlePolicy is
   * returned.
   */
  public fun policy(): IdlePolicy = if (stopIdle) IdleServerPolicy() else EmptyIdlePolicy
}
