package app.gradle

import com.altatix.languagehost.PythonProject
import com.altatix.projectmodel.python.PythonChecker
import com.altatix.projectmodel.python.manager.PythonMachine
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name

/**
 * Discovers Python projects below a search directory.
 *
 * A directory is a Python project root when it carries a marker
 * (pyproject.toml / pixi.toml / etc) and is NOT a package itself (no
 * `__init__.py`). Each root gets its own environment resolved, so a layout like
 * `<searchDir>/{api/.venv, web/.venv}` yields one interpreter per project.
 *
 * [buildSettings] composes these into ONE settings map: the primary
 * project's interpreter becomes `pythonPath` and the other projects'
 * directories and site-packages become `analysis.extraPaths`.
 */
object PythonProjectFinder {

    /** Markers that identify a Python project root. */
    val projectMarkers = listOf(
        "pyproject.toml", "setup.py", "setup.cfg", "Pipfile",
        "requirements.txt", "requirements.in", "environment.yml",
        "pixi.toml", "hatch.toml", "manage.py",
    )

    /** Directory names that discovery never descends into. */
    private val ignoredDirNames = setOf(
        "node_modules", ".git", ".venv", "venv", "env", "__pycache__",
        "build", "dist", "target", ".idea", ".gradle", ".tox", ".mypy_cache",
        ".pixi", "site-packages",
    )
    private const val MAX_DEPTH = 4

    /**
     * Find all Python project roots under [searchDir] (at most [MAX_DEPTH]
     * levels deep) and resolve each one's environment.
     */
    fun findProjects(searchDir: Path): List<PythonProject> {
        val roots = mutableListOf<PythonProject>()
        collectProjects(searchDir, searchDir, 0, roots)
        return roots
    }

    /**
     * The first project root among the directories between [localPath] and
     * [gitRoot], or [localPath] when there is none.
     */
    fun findProjectRoot(localPath: Path, gitRoot: Path): Path =
        AncestorFinder.ancestorsBetween(gitRoot, localPath)
            .firstOrNull { isProjectRoot(it) } ?: localPath

    /**
     * A directory with `__init__.py` is a package inside a project, not a root.
     */
    fun isProjectRoot(dir: Path): Boolean =
        projectMarkers.any { Files.isRegularFile(dir.resolve(it)) } &&
            !Files.isRegularFile(dir.resolve("__init__.py"))

    /**
     * The merged settings for ALL [projects] under one workspace — a single
     * nested map, or empty when there is nothing to set.
     *
     *  - `pythonPath` ← the project at [root] itself, falling back to the first
     *    project that has an interpreter.
     *  - `analysis.extraPaths` ← the directories (and their `src` directories)
     *    of the projects other than the one at [root], plus the site-packages
     *    of every project except the primary one.
     */
    fun buildSettings(root: Path, projects: List<PythonProject> = findProjects(root)): Map<String, Any> {
        // Prefer the project at root itself, but only if it has an interpreter. Otherwise take the
        // first project with one. Primary stays null when no project has an interpreter.
        val primary = projects.firstOrNull { it.dir == root && it.interpreter != null }
            ?: projects.firstOrNull { it.interpreter != null }
        // Project directories come from every project except the one at root. Site-packages come
        // from every project except primary, since primary's own are reached through `pythonPath`.
        val extraPaths = projects
            .filter { it.dir != root }
            .flatMap { p ->
                listOfNotNull(
                    p.dir,
                    p.dir.resolve("src").takeIf { Files.isDirectory(it) },
                )
            } + projects.filter { it !== primary }.flatMap { it.sitePackages }
        val analysis = buildMap<String, Any> {
            if (extraPaths.isNotEmpty()) put("extraPaths", extraPaths.map { it.toString() }.distinct())
            // Projects checked by mypy only get the basic type-checking mode.
            if (primary?.mypyOnly == true) put("typeCheckingMode", "basic")
        }
        val python = buildMap<String, Any> {
            primary?.interpreter?.let { put("pythonPath", it.toString()) }
            if (analysis.isNotEmpty()) put("analysis", analysis)
        }
        // Return an empty map, not `{"python": {}}`, when nothing was set.
        return if (python.isEmpty()) emptyMap() else mapOf("python" to python)
    }

    /**
     * The [PythonProject] whose directory CONTAINS the file [gitRoot] resolved
     * against [path] — deepest / most-specific wins — from [projects].
     * Null when no project owns the file.
     */
    fun findOwningProject(path: Path, gitRoot: String, projects: List<PythonProject> = findProjects(path)): PythonProject? {
        // Normalizing removes `..` segments that would otherwise make `startsWith` fail.
        val file = path.resolve(gitRoot).normalize()
        // `Path.startsWith` compares whole name elements, so `/r/api2/x.py` is not inside
        // `/r/api`. If `/r/api` and `/r/api/sub` both contain the file, `sub` wins with nameCount
        // 3 against 2.
        return projects.filter { file.startsWith(it.dir) }.maxByOrNull { it.dir.nameCount }
    }

    /** Interpreter path of every discovered Python subproject. */
    fun listInterpreterPaths(gitRoot: Path): List<String> =
        findProjects(gitRoot).mapNotNull { it.interpreter?.toString() }

    /** Interpreter of the project rooted at [gitRoot]. */
    fun findInterpreter(gitRoot: Path): Path? = loadProject(gitRoot, gitRoot).interpreter

    /** Site-packages directories of the project rooted at [gitRoot]. */
    fun findSitePackages(gitRoot: Path): List<Path> = loadProject(gitRoot, gitRoot).sitePackages

    /**
     * Resolve the [PythonProject] rooted at [root], reading its configuration
     * relative to [workspaceRoot]: interpreter, site-packages, environment manager,
     * sync command and whether it is checked by mypy only.
     */
    private fun loadProject(workspaceRoot: Path, root: Path): PythonProject {
        // The relative path always uses '/' separators, whatever the platform.
        val config = ProjectConfig(
            workspaceRoot.relativize(root).toString().replace('\\', '/'),
            DirConfigSource(workspaceRoot, emptyList()),
            workspaceRoot,
            PythonMachine.current(),
        )

        val resolved = PythonResolver.resolve(config)
        // site-packages under `lib/python*/` and `Lib/` of the environment
        val sp = resolved.environment?.let { env ->
            runCatching {
                // A missing or unreadable `lib` directory yields no entries. `Lib/site-packages`
                // is still checked.
                Files.list(env.resolve("lib")).use { it.toList() }
            }.getOrDefault(emptyList()).mapNotNull { lib ->
                lib.name.takeIf { it.startsWith("python") }
                    ?.let { lib.resolve("site-packages") }
            }.plus(env.resolve("Lib/site-packages"))
                .filter { Files.isDirectory(it) }

        } ?: emptyList()
        return PythonProject(
            root,
            resolved.python,
            sp,
            resolved.manager.id,
            resolved.sync?.text,
            PythonChecker.isMypyOnly(
                config.definition(),
                readTextOrNull(root.resolve("setup.cfg")),
            ) { isRegularFileIn(root, it) },
        )
    }

    /**
     * Missing or unreadable files give null.
     */
    private fun readTextOrNull(p: Path): String? = if (Files.isRegularFile(p)) runCatching { Files.readString(p) }.getOrNull() else null
    private fun isRegularFileIn(root: Path, name: String) = Files.isRegularFile(root.resolve(name))

    private fun collectProjects(
        searchDir: Path,
        dir: Path,
        depth: Int,
        found: MutableList<PythonProject>,
    ) {
        // A project root is still searched below, so nested roots are found too. The root test
        // also runs at MAX_DEPTH.
        if (isProjectRoot(dir)) found.add(loadProject(searchDir, dir))
        // searchDir is depth 0, so directories up to MAX_DEPTH levels below it are examined.
        if (depth == MAX_DEPTH) return
        // Unreadable directories are treated as having no children.
        val children = runCatching {
            Files.list(dir).use { it.toList() }
        }.getOrDefault(emptyList())

        // Symlinks are skipped so links cannot cause loops or repeat visits. Sorting keeps the
        // discovery order stable between runs.
        children
            .filter { child ->
                Files.isDirectory(child) && !Files.isSymbolicLink(child) &&
                    child.name !in ignoredDirNames && !child.name.startsWith(".")
            }
            .sorted()
            .forEach { collectProjects(searchDir, it, depth + 1, found) }
    }
}
