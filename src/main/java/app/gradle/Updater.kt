package app.gradle

import java.nio.file.Path

/**
 * Updates an installed tool.
 */
interface Updater {
    /** Updates the tool described by `config`, installed at `path`. */
    suspend fun install(config: ServerConfig, path: Path)

    /**
     * Default updater. ManualUpdater always throws instead of updating anything.
     */
    companion object {
        val impl: Updater = ManualUpdater
    }
}
