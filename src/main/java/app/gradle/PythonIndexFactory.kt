package app.gradle

import com.altatix.languagehost.install.NpmLockedInstall
import java.nio.file.Path

object PythonIndexFactory {
    /**
     * Unlike Angular and Astro, this passes no --stdio, so args stays empty.
     */
    fun create(installDir: Path): NpmLockedInstall = NpmLockedInstall(
        label = "Python compiler index (scip-python 0.6.6)",
        home = installDir,
        lock = "scip-python",
        entry = "@sourcegraph/scip-python/index.js",
        args = emptyList(),
    )
}
