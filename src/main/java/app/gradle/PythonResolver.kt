/*
 * Works out a Python project's environment, interpreter and managing tool from files on disk.
 * resolve walks the folders between the workspace root and the project in the order AncestorFinder
 * gives them. It takes the first environment folder and the first manager marker it finds, then
 * derives the interpreter and the sync command from them.
 */
package app.gradle

import java.nio.file.Files
import java.nio.file.Path

/** The tool that manages a Python project's environment, and the command that syncs it. */
enum class PythonManager(val id: String, val syncCommand: String?) {
    UV("uv", "uv sync"),
    POETRY("poetry", "poetry install"),
    PIPENV("pipenv", "pipenv install --dev"),
    PIXI("pixi", "pixi install"),
    HATCH("hatch", "hatch env create"),
    CONDA("conda", "conda env update --file environment.yml --prune"),
    /**
     * PIP has no sync command, so a resolution that falls back to it carries a null sync.
     */
    PIP("pip", null),
}

/** A command that brings a project's environment up to date. */
data class SyncCommand(val text: String)

/** What [PythonResolver] found of a project: its environment, interpreter and manager. */
data class PythonResolution(
    val environment: Path?,
    val python: Path?,
    val manager: PythonManager,
    val sync: SyncCommand?,
)

/** Finds a Python project's environment, its interpreter, and the tool that manages it. */
object PythonResolver {
    /**
     * These are checked in this order within each folder, so .venv wins over venv when both are
     * environments.
     */
    private val environmentDirs = listOf(".venv", "venv", ".pixi/envs/default")

    fun resolve(config: ProjectConfig): PythonResolution {
        val dir = config.dir
        val folders = AncestorFinder.ancestorsBetween(config.workspaceRoot, dir)
        // The project's own environment, else one a workspace above it shares.
        val environment = folders
            .firstNotNullOfOrNull { folder ->
                environmentDirs.map { folder.resolve(it) }.firstOrNull(::isEnvironment)
            }
        // This is null when no environment was found or the environment lacks the interpreter, for
        // example .venv/bin/python on Linux. isRegularFile follows symbolic links, so a linked
        // interpreter counts.
        val python = environment?.resolve(config.machine.interpreterPath)?.takeIf { Files.isRegularFile(it) }
        // The manager, likewise, is the one the nearest of those folders names.
        val manager = folders.firstNotNullOfOrNull { manager(it, if (it == dir) config.definition().orEmpty() else "") }
            ?: PythonManager.PIP
        return PythonResolution(environment, python, manager, manager.syncCommand?.let(::SyncCommand))
    }

    /** A virtual environment has `pyvenv.cfg`; a pixi or conda one has `conda-meta`. */
    private fun isEnvironment(dir: Path): Boolean =
        Files.isRegularFile(dir.resolve("pyvenv.cfg")) || Files.isDirectory(dir.resolve("conda-meta"))

    private fun manager(dir: Path, pyproject: String): PythonManager? {
        fun has(name: String) = Files.isRegularFile(dir.resolve(name))
        // The first matching marker decides: a folder with both uv.lock and poetry.lock yields UV.
        return when {
            has("uv.lock") -> PythonManager.UV
            // Only an exact [tool.poetry] line counts, and only the project's own pyproject is
            // passed in. Ancestor folders get an empty text, so for them only marker files count.
            has("poetry.lock") || pyproject.lineSequence().any { it.trim() == "[tool.poetry]" } -> PythonManager.POETRY
            has("Pipfile") -> PythonManager.PIPENV
            has("pixi.toml") -> PythonManager.PIXI
            has("hatch.toml") -> PythonManager.HATCH
            has("environment.yml") -> PythonManager.CONDA
            else -> null
        }
    }
}
