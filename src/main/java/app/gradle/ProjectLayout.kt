/*
 * Describes a project's root path and module names, on top of Installable.
 */
package app.gradle

import java.nio.file.Path

/**
 * Every layout must also meet the Installable contract besides giving root and module names.
 */
interface ProjectLayout : Installable {
    val rootPath: Path

    val moduleNames: List<String>
}
