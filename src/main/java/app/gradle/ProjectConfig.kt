package app.gradle

import com.altatix.projectmodel.python.manager.PythonMachine
import java.nio.file.Files
import java.nio.file.Path

/** Reads a project's configuration files from [root], then from each of [fallbackDirs]. */
class DirConfigSource(val root: Path, private val fallbackDirs: List<Path>) {
    /** The text of [name] in the first folder that has it, or null. */
    fun read(name: String): String? =
        (listOf(root) + fallbackDirs).map { it.resolve(name) }
            .firstOrNull { Files.isRegularFile(it) }
            ?.let { runCatching { Files.readString(it) }.getOrNull() }
}

/**
 * The Python project at [path] (relative to the [source]'s root, `/`-separated) inside the
 * workspace at [workspaceRoot], on [machine].
 */
class ProjectConfig(
    val path: String,
    val source: DirConfigSource,
    val workspaceRoot: Path,
    val machine: PythonMachine,
) {
    /** The project's folder. */
    val dir: Path get() = source.root.resolve(path).normalize()

    /** The project's own definition, its `pyproject.toml`, or null when it has none. */
    fun definition(): String? = source.read("$path/pyproject.toml".removePrefix("/"))
}
