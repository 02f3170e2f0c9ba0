package app.gradle

import java.nio.file.Path
import java.time.Instant
import java.util.Locale

/**
 * Fallback source that never knows a build date and matches expiry messages by keywords only.
 */
object DefaultBuildInfo : BuildInfoSource {

    override fun getBuildDate(path: Path): Instant? = null

    /** True when a line of `message` mentions both "build" and "expired", ignoring case. */
    override fun isExpiredBuildMessage(message: String): Boolean =
        message.lineSequence().any { line ->
            val lower = line.lowercase()
            "build" in lower && "expired" in lower
        }
}
