package app.gradle

import java.nio.file.Files
import java.nio.file.Path

/**
 * Looks up packages the way Node resolves modules: walk up from a path and try
 * `node_modules/<name>` at each level.
 */
object NodeModuleLocator {
    /**
     * Walks from [start] toward the filesystem root and returns the first
     * `node_modules/[name]` that exists, or null when no ancestor has it. Symlinks are not
     * resolved.
     */
    fun findUpwards(start: Path, name: String): Path? {
        // A relative start would run out of parents early. For example, `a/b` stops after `a`, so
        // the path is made absolute and normalized first.
        val absolute = start.toAbsolutePath().normalize()
        var dir: Path? = absolute
        while (dir != null) {
            // The start directory is checked first, so the nearest match wins.
            val candidate = dir.nodeModulePath(name)
            if (Files.exists(candidate)) return candidate
            dir = dir.parent
        }
        return null
    }

    /** Whether `node_modules/[name]/package.json` exists at [start] or one of its ancestors. */
    fun hasPackage(start: Path, name: String): Boolean = findUpwards(start, "$name/package.json") != null

    /**
     * The `typescript/lib` directory holding `typescript.js`: the nearest one found upward from
     * [start], else the one under [installerTypescriptDir] if it holds `typescript.js`, else null.
     */
    fun typescriptLibDir(start: Path, installerTypescriptDir: Path?): Path? {
        // A project's own TypeScript takes priority over the installer's copy. parent turns the
        // `typescript.js` file path into its `lib` directory.
        return findUpwards(start, "typescript/lib/typescript.js")?.parent
            ?: installerTypescriptDir?.resolve("typescript/lib")?.takeIf { Files.isRegularFile(it.resolve("typescript.js")) }
    }

    private fun Path.nodeModulePath(name: String): Path = resolve("node_modules").resolve(name)
}
