package app.gradle

/** The names a search for a build's modules goes by. */
object SourceRoots {
    /** Directories that hold build output or other builds, never modules of this one. */
    fun skippedDirectoryNames(): Set<String> = setOf("build", "out", "target", "node_modules", "buildSrc")

    /** The build scripts that make a directory a Gradle project. */
    fun buildFileNames(): List<String> = listOf("build.gradle", "build.gradle.kts")
}
