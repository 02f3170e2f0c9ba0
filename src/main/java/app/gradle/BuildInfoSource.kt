package app.gradle

import java.nio.file.Path
import java.time.Instant

/**
 * Finds when an IDE build expires and recognizes expired-build messages.
 */
interface BuildInfoSource {
    /**
     * @return the expiry instant of the IDE at `path`, or null when there is none or it can't be determined.
     */
    fun getBuildDate(path: Path): Instant?

    /**
     * @return whether `message` reports an expired build
     */
    fun isExpiredBuildMessage(message: String): Boolean = DefaultBuildInfo.isExpiredBuildMessage(message)

    /**
     * Shared default source. It never reports an expiry date because DefaultBuildInfo.getBuildDate
     * always returns null.
     */
    companion object {
        /** The default source, which never reports an expiry date. */
        val impl: BuildInfoSource = DefaultBuildInfo
    }
}
