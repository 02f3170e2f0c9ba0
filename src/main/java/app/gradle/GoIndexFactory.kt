/*
 * Builds the installer for the scip-go indexer, pinned to v0.2.10.
 */
package app.gradle

import java.nio.file.Path

object GoIndexFactory {
    /**
     * The version appears in both the label and the version field.
     */
    fun create(installDir: Path): GoToolInstaller = GoToolInstaller(
        label = "Go compiler index (scip-go v0.2.10)",
        toolsRoot = installDir,
        modulePath = "github.com/scip-code/scip-go/cmd/scip-go",
        version = "v0.2.10",
        binaryName = "scip-go",
    )
}
