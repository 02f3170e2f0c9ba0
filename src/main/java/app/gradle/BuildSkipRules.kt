package app.gradle

import com.altatix.languagehost.android.GradleModel
import com.altatix.languagehost.android.GradleModelComponent
import com.altatix.languagehost.android.GradleModelProject
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

/**
 * Walks a build root looking for module directories, pruning dot-directories and the directory
 * names that are never searched.
 */
internal class BuildSkipRules(
    private val root: Path,
    private val found: ArrayList<Path>,
) : SimpleFileVisitor<Path>() {

    override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
        // A path with no file name, such as a file-system root, is treated as an empty name.
        val name = dir.fileName?.toString().orEmpty()
        // The root itself is never pruned, even when its name starts with a dot.
        if (dir != root && (name.startsWith(".") || SourceRoots.skippedDirectoryNames().contains(name))) {
            return FileVisitResult.SKIP_SUBTREE
        }
        if (Files.isDirectory(dir.resolve("src"))) {
            val buildFile = SourceRoots.buildFileNames().firstOrNull { Files.isRegularFile(dir.resolve(it)) }
            if (buildFile != null) {
                found.add(dir)
            } else if (Files.isRegularFile(dir.resolve("src/main/AndroidManifest.xml"))) {
                // Without a build script, a module is recognized by its Android manifest.
                found.add(dir)
            }
        }
        // Nothing under src is searched, but the module's other subdirectories are, so nested
        // modules are still found.
        return if (name == "src") FileVisitResult.SKIP_SUBTREE else FileVisitResult.CONTINUE
    }

    /**
     * Unreadable entries are skipped so one bad directory does not end the walk.
     */
    override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult = FileVisitResult.CONTINUE

    companion object {
        /**
         * The model of a build Gradle could not read, from its files alone: one project per module
         * directory, Android when it has `src/main/AndroidManifest.xml` (then on the [platform]'s
         * android.jar), with its main and test source folders and no libraries.
         */
        fun skipModel(root: Path, platform: Path?, javaHome: String?): GradleModel {
            val modules = ArrayList<Path>()
            Files.walkFileTree(root, BuildSkipRules(root, modules))
            val projects = modules.map { dir ->
                val relative = root.relativize(dir).joinToString(":")
                val android = Files.isRegularFile(dir.resolve("src/main/AndroidManifest.xml"))
                GradleModelProject(
                    path = ":$relative",
                    name = dir.fileName?.toString().orEmpty(),
                    dir = dir.toString(),
                    buildDir = dir.resolve("build").toString(),
                    kind = if (android) GradleModelProject.ANDROID else "java",
                    bootClasspath = if (android) listOfNotNull(platform?.toString()) else emptyList(),
                    components = listOf(GradleModelComponent.MAIN, "test").map { source ->
                        GradleModelComponent(
                            name = source,
                            sources = listOf("java", "kotlin")
                                .map { dir.resolve("src/$source/$it") }
                                .filter { Files.isDirectory(it) }
                                .map { it.toString() },
                        )
                    },
                )
            }
            return GradleModel(format = GradleModel.FORMAT, root = root.toString(), javaHome = javaHome, projects = projects)
        }
    }
}
