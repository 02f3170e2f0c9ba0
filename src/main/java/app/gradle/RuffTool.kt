package app.gradle

import java.nio.file.Path

/** Finds Ruff in a project environment: the project interpreter's folder or the project-local virtual environment. */
object RuffTool {
    /**
     * Priority 3. pathResolver returns the Python project root rather than a config file.
     */
    val definition = ServerConfig(
        id = "ruff",
        displayName = "Ruff",
        extensionMap = mapOf(
            "py" to "python",
            "pyi" to "python",
        ),
        installHint = "Install Ruff in Settings › Languages › Python, or add it to the project (uv add --dev ruff)",
        argumentsProvider = ::lspCommand,
        priority = 3,
        pathResolver = ::findProjectRoot,
        projectScoped = true,
        pathFilter = ::hasRuffBinary,
    )

    /**
     * The Ruff language server command for this folder, or null when no Ruff binary is installed.
     */
    fun serverCommand(dir: Path, finder: ExecutableFinder): List<String>? =
        findRuffBinary(dir, finder, true)?.let { listOf(it.toString(), "server") }

    /**
     * Unix (bin) and Windows (Scripts) layouts for both .venv and venv, relative to the searched
     * folder.
     */
    private val serverDirNames = listOf(".venv/bin", "venv/bin", ".venv/Scripts", "venv/Scripts")

    /**
     * Finds the Ruff binary beside the project interpreter (only when searchParents is set)
     * or in the virtual environment directories below the given folder.
     */
    fun findRuffBinary(dir: Path, finder: ExecutableFinder, searchParents: Boolean): Path? {
        val venvDirs = serverDirNames.map { dir.resolve(it) }
        // Detection passes false here, skipping the interpreter lookup. Only the server command
        // looks beside the project interpreter.
        val interpreterDirs = if (searchParents) {
            listOfNotNull(PythonProjectFinder.findInterpreter(dir)?.parent)
        } else {
            emptyList()
        }
        // The interpreter's folder is listed before the virtual environment folders.
        return finder.findExecutable(arrayOf("ruff"), interpreterDirs + venvDirs)
    }

    private fun lspCommand(bundle: PathBundle): List<String>? =
        serverCommand(bundle.libraryRoot, bundle.layout)

    private fun findProjectRoot(start: Path, root: Path): Path? = PythonProjectFinder.findProjectRoot(start.parent ?: start, root)

    /** Detects Ruff without looking for the project interpreter. */
    private fun hasRuffBinary(dir: Path): Boolean = findRuffBinary(dir, ExecutableFinder(), searchParents = false) != null
}
