/*
 * Declares one suspending call that reads a build's model into an output file, optionally for one
 * variant.
 */
package app.gradle

import com.altatix.languagehost.android.GradleModelResult
import java.nio.file.Path

interface GradleModelFetcher {
    /** Reads the model of the build at [projectPath] into [taskOutputPath], for [variant] when given. */
    suspend fun fetchModel(projectPath: Path, taskOutputPath: Path, variant: String?): GradleModelResult
}
