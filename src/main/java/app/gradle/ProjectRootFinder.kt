package app.gradle

import java.nio.file.Path

/** Delegates path resolution to the registry's project root lookup. */
class ProjectRootFinder(private val registry: LanguageServerRegistry) :
    (Path, Path) -> Path {
    /**
     * Lets the registry lookup serve directly as a pathResolver function.
     */
    override fun invoke(filePath: Path, workspaceRoot: Path): Path =
        registry.findProjectRoot(filePath, workspaceRoot)
}
