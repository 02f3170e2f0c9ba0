package app.gradle

import com.altatix.languagehost.WrittenWorkspace
import java.nio.file.Path

/**
 * A source of language-server workspaces.
 */
public interface WorkspaceProvider {

    /**
     * The workspace this provider builds for a project from these [paths].
     */
    public suspend fun openWorkspace(project: PathBundle, paths: List<String>): WrittenWorkspace?

    /** Whether [path] should be skipped; `false` by default. */
    public suspend fun shouldSkip(path: Path): Boolean = false

    /** The name this provider has for [path]; `null` by default. */
    public fun findWorkspaceName(path: Path): String? = null

    /**
     * Called when [path] is removed. A no-op by default.
     */
    public fun onRemoved(path: Path) {}
}
