/*
 * Tests for PythonProjectFinder and the Ruff server definition over temporary project trees.
 * findProjects walks a folder for Python project markers and attaches each project's virtual
 * environment, package manager and setup command. buildSettings turns the projects into a nested
 * python settings map. findOwningProject and findProjectRoot pick the project for a file. The venv
 * helper builds an environment from plain files only, so the tests rest on the folder layout and
 * never need a working interpreter.
 */
package app.gradle

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PythonProjectsTest {
    @TempDir
    lateinit var root: Path

    private fun file(path: String, text: String = "") = root.file(path, text)

    /** A virtual environment in [dir], made of plain files. */
    private fun venv(dir: String) {
        file("$dir/.venv/pyvenv.cfg", "home = /usr/bin")
        file("$dir/.venv/bin/python")
        Files.createDirectories(root.resolve("$dir/.venv/lib/python3.12/site-packages"))
    }

    /**
     * Normalized because venv(".") leaves a dot segment in the path, and the finder's answers are
     * compared against this form.
     */
    private fun sitePackages(dir: String) = root.resolve("$dir/.venv/lib/python3.12/site-packages").normalize()

    @Suppress("UNCHECKED_CAST")
    private fun python(settings: Map<String, Any>) = settings["python"] as Map<String, Any>

    @Test
    fun `each project root below a folder is found with its own environment`() {
        file("api/pyproject.toml")
        venv("api")
        file("web/requirements.txt")
        venv("web")
        file("api/pkg/__init__.py")
        // api/pkg holds __init__.py next to setup.py and is expected not to count as a project.
        file("api/pkg/setup.py")
        // Markers under node_modules and build are expected to be skipped.
        file("node_modules/x/setup.py")
        file("build/y/setup.py")
        // Of the two nested setup.py files, only a/b/c/d is found, not the one a level below it.
        file("a/b/c/d/setup.py")
        file("a/b/c/d/e/setup.py")

        val projects = PythonProjectFinder.findProjects(root)
        assertEquals(listOf("a/b/c/d", "api", "web"), projects.map { root.relativize(it.dir).toString() }.sorted())
        for (name in listOf("api", "web")) {
            val project = projects.single { it.dir.name == name }
            assertEquals(root.resolve("$name/.venv/bin/python"), project.interpreter)
            assertEquals(listOf(sitePackages(name)), project.sitePackages)
        }
        // A project without a .venv gets a null interpreter.
        assertNull(projects.single { it.dir.name == "d" }.interpreter)
    }

    @Test
    fun `the manager and its sync command come from the project's files`() {
        for (marker in listOf("uv.lock", "poetry.lock", "Pipfile", "pixi.toml", "requirements.txt")) {
            // Each folder is named after its marker and holds an empty pyproject.toml plus that
            // marker.
            file("$marker/pyproject.toml")
            file("$marker/$marker")
        }
        // With no lock file, a [tool.poetry] table in pyproject.toml is enough to select poetry.
        file("tool-poetry/pyproject.toml", "[tool.poetry]\nname = \"x\"\n")
        val setups = PythonProjectFinder.findProjects(root).associate { it.dir.name to (it.manager to it.setup) }
        // Only pip's setup creates .venv itself before installing the project in editable mode.
        assertEquals(
            mapOf(
                "uv.lock" to ("uv" to "uv sync"),
                "poetry.lock" to ("poetry" to "poetry install"),
                "tool-poetry" to ("poetry" to "poetry install"),
                "Pipfile" to ("pipenv" to "pipenv install --dev"),
                "pixi.toml" to ("pixi" to "pixi install"),
                "requirements.txt" to ("pip" to "python3 -m venv .venv && .venv/bin/python -m pip install -e ."),
            ),
            setups,
        )
    }

    @Test
    fun `workspace members take the environment and the manager of the workspace around them`() {
        file("pyproject.toml", "[tool.uv.workspace]\nmembers = [\"packages/*\"]\n")
        file("uv.lock")
        venv(".")
        file("packages/api/pyproject.toml")
        file("packages/core/pyproject.toml")
        // The root project itself is left out, so only members are checked.
        val members = PythonProjectFinder.findProjects(root).filter { it.dir != root }
        assertEquals(listOf("api", "core"), members.map { it.dir.name })
        for (member in members) {
            // Members have no .venv of their own and take the root's environment and uv.
            assertEquals(root.resolve(".venv/bin/python"), member.interpreter)
            assertEquals("uv" to "uv sync", member.manager to member.setup)
        }
    }

    @Test
    fun `a project checked by mypy alone gets the basic type-checking mode`() {
        venv(".")
        // setup.cfg has a [mypy] section and nothing sets pyright options, so basic is expected.
        file("setup.cfg", "[metadata]\nname = x\n\n[mypy]\nstrict = True\n")
        fun mode() = (python(PythonProjectFinder.buildSettings(root))["analysis"] as Map<*, *>?)?.get("typeCheckingMode")
        assertEquals("basic", mode())
        file("pyproject.toml", "[project]\nname = \"x\"\n\n[tool.pyright]\nstrict = [\"src\"]\n")
        // Once pyproject.toml carries a [tool.pyright] table, the mode is left unset.
        assertNull(mode())
    }

    @Test
    fun `settings take the root's interpreter and the other projects' folders, once each`() {
        // An empty folder yields no settings at all, not even a python key.
        assertEquals(emptyMap(), PythonProjectFinder.buildSettings(root))

        file("pyproject.toml")
        venv(".")
        file("libs/core/pyproject.toml")
        Files.createDirectories(root.resolve("libs/core/src"))
        venv("libs/core")
        file("libs/plain/setup.py")
        val python = python(PythonProjectFinder.buildSettings(root))
        assertEquals(root.resolve(".venv/bin/python").toString(), python["pythonPath"])
        // Expected order: the other projects' folders (core, its src, plain), then core's
        // site-packages, then the root's own. The root folder itself is absent.
        assertEquals(
            listOf(root.resolve("libs/core"), root.resolve("libs/core/src"), root.resolve("libs/plain"), sitePackages("libs/core"), sitePackages("."))
                .map { it.toString() },
            (python["analysis"] as Map<*, *>)["extraPaths"],
        )
    }

    @Test
    fun `the owning project is the deepest, and the root search stops at the boundary`() {
        file("pyproject.toml")
        file("api/pyproject.toml")
        file("api/sub/setup.py")
        val projects = PythonProjectFinder.findProjects(root)
        // The deepest project holding the relative path wins: api/sub over api over the root.
        assertEquals(root.resolve("api/sub"), PythonProjectFinder.findOwningProject(root, "api/sub/x.py", projects)?.dir)
        assertEquals(root.resolve("api"), PythonProjectFinder.findOwningProject(root, "api/x.py", projects)?.dir)

        // The search climbs from the file to the nearest marker, api/pyproject.toml.
        assertEquals(root.resolve("api"), PythonProjectFinder.findProjectRoot(root.resolve("api/pkg/m.py"), root))
        val inside = root.resolve("web/pkg/m.py")
        // The only marker above the file lies beyond the web boundary, so the file itself comes
        // back.
        assertEquals(inside, PythonProjectFinder.findProjectRoot(inside, root.resolve("web")))
    }

    @Test
    fun `Ruff runs as a server from the project environment`() {
        venv(".")
        // The ruff in the project's .venv/bin is used even though the finder has no folders to
        // search.
        val ruff = script(root.resolve(".venv/bin"), "ruff", "")
        assertTrue(RuffTool.definition.pathFilter(root))
        assertEquals(
            listOf(ruff.toString(), "server"),
            RuffTool.definition.argumentsProvider(PathBundle(root, root, ExecutableFinder(emptyList()), null)),
        )
    }

    @Test
    fun `Ruff starts in a loose file's folder, or in the project around the file`() {
        val scripts = List(5) { "scripts/s$it.py" }.onEach { file(it) }
        val store = FakeStore({ RuffTool.definition })
        // Five loose scripts with no project marker start Ruff in their own folder.
        assertEquals(mapOf("ruff" to root.resolve("scripts")), runBlocking { WorkspaceRouter(store, this).launchWorkspaces(root, scripts) })
        file("tool/pyproject.toml")
        // A file under tool/pkg resolves to tool, where pyproject.toml sits.
        assertEquals(root.resolve("tool"), RuffTool.definition.pathResolver(file("tool/pkg/m.py"), root))
    }
}
