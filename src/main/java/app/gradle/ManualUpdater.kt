package app.gradle

import java.nio.file.Path

/**
 * The default: never updates by itself and asks for an update the way the tool was installed.
 */
object ManualUpdater : Updater {
    /**
     * Always throws, so callers must handle ToolException rather than wait for an update.
     */
    override suspend fun install(config: ServerConfig, path: Path): Unit =
        throw ToolException(409, "Update it the way it was installed: " + config.installHint)
}
