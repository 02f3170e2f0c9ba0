/*
 * Walks from a target path's directory up toward a base directory and picks an ancestor holding a
 * marker file or an entry with a given suffix. Every search uses ancestorsBetween, whose chain is
 * empty when the target lies outside base.
 */
package app.gradle

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.isDirectory

object AncestorFinder {

    /**
     * Falls back to base when no ancestor has a marker, including when the chain is empty.
     */
    fun findRoot(base: Path, target: Path, markerFiles: List<String>): Path =
        ancestorsBetween(base, target)
            .firstOrNull { dir -> markerFiles.any { dir.resolve(it).exists() } }
            ?: base

    fun findRootBySuffix(base: Path, target: Path, suffixes: List<String>): Path? =
        ancestorsBetween(base, target).firstOrNull { dir ->
            runCatching {
                // An unlistable directory counts as no match rather than failing the search.
                Files.list(dir).use { entries ->
                    entries.anyMatch { entry ->
                        suffixes.any { entry.fileName.toString().endsWith(it) }
                    }
                }
            }.getOrDefault(false)
        }

    /**
     * The reversed chain makes the directory nearest base win, and additionalCheck receives the
     * marker file's path, not the directory.
     */
    fun findLastMatch(
        base: Path,
        target: Path,
        markerFiles: List<String>,
        additionalCheck: (Path) -> Boolean = { true },
    ): Path? =
        ancestorsBetween(base, target).asReversed().firstOrNull { dir ->
            markerFiles.any { dir.resolve(it).exists() && additionalCheck(dir.resolve(it)) }
        }

    // Directories from the target's directory up to base, nearest first.
    fun ancestorsBetween(base: Path, target: Path): List<Path> {
        val b = base.normalize()
        val t = target.normalize()
        // A non-directory target starts at its parent, e.g. base /a and target /a/b/x.kt give
        // [/a/b, /a].
        val start = if (t.isDirectory()) t else t.parent ?: return emptyList()
        if (!start.startsWith(b)) return emptyList()
        return generateSequence(start) { it.parentWithin(b) }.toList()
    }

    /**
     * An unreadable or missing file reads as not containing the text.
     */
    fun fileContains(path: Path, text: String): Boolean =
        runCatching { Files.readString(path).contains(text) }.getOrDefault(false)

    private fun Path.parentWithin(base: Path): Path? {
        val p = parent ?: return null
        // Returning null once base is reached ends the sequence there.
        return if (this != base && p.startsWith(base)) p else null
    }
}
