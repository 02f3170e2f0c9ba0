package app.gradle

import java.nio.file.Path

/**
 * A string mapping paired with a path filter.
 */
class ArchiveConfig(
  val mappings: Map<String, String>,
  val filter: (Path) -> Boolean,
)
