package app.gradle

import java.nio.file.Files
import java.nio.file.Path

/**
 * Detects installed R and Julia packages by probing the filesystem. Detection does not run `R`,
 * `Rscript` or `julia`.
 */
class EnvironmentDiscovery(
    private val home: Path = Path.of(System.getProperty("user.home")),
    private val env: Map<String, String> = System.getenv(),
) {
    /**
     * An R package is installed when `<libraryRoot>/<package>/DESCRIPTION` exists in `R_LIBS_USER`
     * or in any of the well-known R library trees.
     */
    fun hasRPackage(name: String): Boolean {
        // A blank R_LIBS_USER is treated as unset, so only the fixed trees and the scanned home
        // directories are probed.
        val userLib = env["R_LIBS_USER"]?.takeIf { it.isNotBlank() }?.let { Path.of(it) }
        val roots: List<Path> =
            (listOfNotNull(userLib) + RLibraryRoots.map { Path.of(it) }) +
            RLibraryPrefixes.flatMap { (prefix, depth) ->
                collectLibraryDirs(prefix.replace("~", home.toString()), depth)
            }
        // A library directory counts only if it holds the package's DESCRIPTION file; a bare
        // package directory is not enough.
        return roots.any { libraryRoot -> Files.isRegularFile(libraryRoot.resolve(name).resolve("DESCRIPTION")) }
    }

    /**
     * A Julia package is installed when it appears in the `languageserver` environment's
     * `Project.toml` in the Julia depot. An unreadable file counts as not installed.
     */
    fun hasJuliaPackage(name: String): Boolean {
        val project = juliaDepot().resolve("environments").resolve("languageserver").resolve("Project.toml")
        // A missing or unreadable Project.toml throws here and yields false.
        return runCatching {
            Files.readAllLines(project).any { line ->
                val trimmed = line.trim()
                // Requiring a space or '=' after the name keeps a package from matching another
                // whose name merely starts with it.
                trimmed.startsWith("$name ") || trimmed.startsWith("$name=")
            }
        }.getOrDefault(false)
    }

    /** The first non-blank entry of `JULIA_DEPOT_PATH`, falling back to `~/.julia`. */
    private fun juliaDepot(): Path {
        // Empty entries in the colon-separated list are skipped; if all are blank, the default
        // depot under the home directory is used.
        val configured = env["JULIA_DEPOT_PATH"]
            ?.split(':')
            ?.firstOrNull { it.isNotBlank() }
        return if (configured != null) Path.of(configured) else home.resolve(".julia")
    }

    /**
     * Descends [depth] levels of subdirectories below [root] and returns every directory reached,
     * together with its `library` and `site-library` children.
     */
    private fun collectLibraryDirs(root: String, depth: Int): List<Path> {
        // A root that is missing or not a directory leaves nothing after the first level. A depth
        // of 0 returns the root itself.
        var nodes = listOf(Path.of(root))
        repeat(depth) {
            nodes = nodes.flatMap { node ->
                if (Files.isDirectory(node)) {
                    Files.list(node).use { children -> children.filter(Files::isDirectory).toList() }
                } else {
                    emptyList()
                }
            }
        }
        // For example, "~/R" at depth 2 yields ~/R/a/b plus ~/R/a/b/library and
        // ~/R/a/b/site-library for each pair of nested subdirectories.
        return nodes.flatMap { version -> listOf(version, version.resolve("library"), version.resolve("site-library")) }
    }

    companion object {
        private val RLibraryRoots =
            listOf(
                "/Library/Frameworks/R.framework/Resources/library",
                "/usr/lib/R/site-library",
                "/usr/local/lib/R/site-library",
                "/usr/lib/R/library",
            )

        // (root, depth): how many directory levels below the root to descend before probing for libraries.
        private val RLibraryPrefixes =
            listOf(
                "~/Library/R" to 2,
                "~/R" to 2,
                "/opt/homebrew/lib/R" to 1,
                "/usr/local/lib/R" to 1,
            )
    }
}
