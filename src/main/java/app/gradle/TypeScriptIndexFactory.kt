/*
 * Builds the locked npm install that runs the scip-typescript indexer from the given home.
 */
package app.gradle

import com.altatix.languagehost.install.NpmLockedInstall
import java.nio.file.Path

object TypeScriptIndexFactory {
    /**
     * No arguments follow the entry script, unlike the stdio language servers.
     */
    fun create(installDir: Path): NpmLockedInstall = NpmLockedInstall(
        label = "TypeScript compiler index (scip-typescript 0.4.0)",
        home = installDir,
        lock = "scip-typescript",
        entry = "@sourcegraph/scip-typescript/dist/src/main.js",
        args = emptyList(),
    )
}
