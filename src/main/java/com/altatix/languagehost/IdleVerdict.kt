package com.altatix.languagehost

import kotlin.time.Duration

/**
 * What to do with idle servers: the keys of those to [stop], and [lookAgainIn],
 * when to check again, if at all.
 */
public data class IdleVerdict(
  val stop: List<String>,
  val lookAgainIn: Duration?,
)
