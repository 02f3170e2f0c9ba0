package app.gradle

import java.nio.file.Path

/**
 * Two resolved paths together with the [ExecutableFinder] and the optional [Installable] that go
 * with them.
 */
class PathBundle(
    val libraryRoot: Path,
    val projectRoot: Path,
    val layout: ExecutableFinder,
    val options: Installable?,
)
