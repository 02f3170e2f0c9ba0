package app.gradle

import java.io.File
import java.nio.file.Files
import java.nio.file.Path

/**
 * Resolves executable names against the user's `PATH`.
 *
 * [pathDirs] builds the directories to search from the launch `PATH` plus the conventional toolchain bin
 * directories ([ToolchainDirs]).
 */
class ExecutableFinder(
    private val searchDirs: List<Path> = pathDirs(),
    private val windows: Boolean = (System.getProperty("os.name") ?: "").startsWith("Windows"),
) {
    /** The current [searchDirs] as a `PATH` string, for building a child process environment. */
    fun pathListString(): String = searchDirs.joinToString(File.pathSeparator)

    /**
     * Finds the first regular, executable file named one of [names], searching [extraDirs] before the
     * search directories. On Windows each name is also tried with `.exe`, `.cmd` and `.bat`.
     */
    fun findExecutable(
        names: Array<String>,
        extraDirs: List<Path> = emptyList(),
    ): Path? =
        (extraDirs + searchDirs)
            .asSequence()
            .flatMap { dir -> names.asSequence().flatMap { name -> dir.resolveIn(this, name) } }
            .firstOrNull { Files.isRegularFile(it) && Files.isExecutable(it) }

    /** The first executable named [name], as the array form finds it. */
    fun findExecutable(name: String): Path? = findExecutable(arrayOf(name))

    /**
     * On Windows the bare name is tried last, so `tool.exe` wins over an extensionless `tool` in
     * the same directory.
     */
    private fun executableNames(name: String): Sequence<String> =
        if (windows) {
            sequenceOf("$name.exe", "$name.cmd", "$name.bat", name)
        } else {
            sequenceOf(name)
        }

    /**
     * Every name is tried within one directory before the next directory, so an earlier directory
     * beats an earlier name.
     */
    private fun Path.resolveIn(
        finder: ExecutableFinder,
        name: String,
    ): Sequence<Path> = finder.executableNames(name).map(::resolve)

    companion object {
        /** The launch `PATH` with the conventional toolchain directories appended, deduplicated. */
        fun pathDirs(
            env: Map<String, String> = System.getenv(),
            home: Path = Path.of(System.getProperty("user.home")),
        ): List<Path> {
            // Entries are trimmed and unquoted, so `"C:\Tools"` becomes C:\Tools. Blank entries
            // and strings that fail `Path.of` are dropped.
            val fromProcess =
                (env["PATH"] ?: "")
                    .split(File.pathSeparatorChar)
                    .map { it.trim().removeSurrounding("\"") }
                    .filter(String::isNotBlank)
                    .mapNotNull { runCatching { Path.of(it) }.getOrNull() }
            // `distinct` keeps the first occurrence, so PATH order outranks the toolchain
            // directories.
            return (fromProcess + ToolchainDirs.binDirs(home, env)).distinct()
        }
    }
}
