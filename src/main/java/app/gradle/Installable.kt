package app.gradle

import com.altatix.languagehost.install.InstallProgress
import java.nio.file.Path

/**
 * The common contract for everything the host installs, so install state is queried and installs
 * are driven the same way for every tool.
 *
 * Progress is reported through the `onProgress` callback of [install].
 */
interface Installable {
    /** For logs and error messages. */
    val label: String

    /** Whether a previous install left this in a runnable state. */
    val isInstalled: Boolean

    /** Install this if it isn't already; a no-op when [isInstalled] holds. */
    suspend fun install(onProgress: suspend (InstallProgress) -> Unit = {})

    /** The argv that runs this installable's tool over [projectRoot], or `null` when it can't run. */
    fun launchArgs(projectRoot: Path): List<String>?
}
