package com.altatix.languagehost

import kotlin.time.Duration

/**
 * What to do with idle servers: the keys of those to [stop], and [recheckAfter],
 * when to check again, if at all.
 */
public data class IdleVerdict(
  val stop: List<String>,
  val recheckAfter: Duration?,
  val retainMaxBytes: Long?,
)
