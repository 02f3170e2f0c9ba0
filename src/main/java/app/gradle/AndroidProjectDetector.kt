/*
 * Decides whether a directory holds an Android Gradle project. It first requires a Gradle settings
 * or build script at the root, then walks the tree looking for an AndroidManifest.xml whose parent
 * directory ends in src/main. A private visitor prunes hidden and excluded directories and stops
 * at the first match, and its found flag is read once the walk returns or throws.
 */
package app.gradle

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

/**
 * Detects Gradle projects that contain an `AndroidManifest.xml`
 * directly under a `src/main` directory.
 */
object AndroidProjectDetector {

    private val gradleMarkerFiles = listOf(
        "settings.gradle",
        "settings.gradle.kts",
        "build.gradle",
        "build.gradle.kts",
    )

    private val mainSourcePath = Path.of("src", "main")

    private val excludedDirectoryNames = setOf(
        "build", "node_modules", "out", "target", "buildSrc",
    )

    fun isAndroidProject(projectRoot: Path): Boolean {
        // Only the root itself is checked for a script, so a module directory without its own
        // script is rejected before any walk.
        if (gradleMarkerFiles.none { Files.isRegularFile(projectRoot.resolve(it)) }) {
            return false
        }
        val visitor = ManifestVisitor(projectRoot)
        try {
            // Depth counts the root as 0, so root/app/src/main/AndroidManifest.xml (depth 4) is
            // found but deeper manifests are never reached; the empty option set leaves symbolic
            // links unfollowed.
            Files.walkFileTree(
                projectRoot,
                emptySet(),
                6,
                visitor,
            )
        } catch (_: IOException) {
            // A failed walk reports whatever was found so far.
        }
        return visitor.found
    }

    private class ManifestVisitor(private val root: Path) : SimpleFileVisitor<Path>() {
        var found = false

        override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
            val name = dir.fileName?.toString().orEmpty()
            // The root is never skipped, even when its own name starts with a dot or is an
            // excluded name.
            return if (dir != root && (name.startsWith(".") || name in excludedDirectoryNames)) {
                FileVisitResult.SKIP_SUBTREE
            } else {
                FileVisitResult.CONTINUE
            }
        }

        override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
            if (file.fileName.toString() != "AndroidManifest.xml") return FileVisitResult.CONTINUE
            val parent = file.parent ?: return FileVisitResult.CONTINUE
            // Path.endsWith compares whole name elements, so app/src/main matches but
            // other/mysrc/main does not.
            if (!parent.endsWith(mainSourcePath)) return FileVisitResult.CONTINUE
            found = true
            return FileVisitResult.TERMINATE
        }

        override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult =
            FileVisitResult.CONTINUE
    }
}
