/*
 * Tests the Android model cache and workspace writers against a small two-module Gradle build,
 * made fresh in a temporary folder for each test. AndroidModels loads the model through a gradlew
 * stub and keeps it in an output folder. The other tests check staleness, failures, the Eclipse
 * and workspace.json output, and how the layout builder splits folders and names libraries.
 */
package app.gradle

import com.altatix.client.Json
import com.altatix.languagehost.android.AndroidModels
import com.altatix.languagehost.android.AndroidVariants
import com.altatix.languagehost.android.GeneratedCode
import com.altatix.languagehost.android.GradleModel
import com.altatix.languagehost.android.GradleModelClasspath
import com.altatix.languagehost.android.GradleModelComponent
import com.altatix.languagehost.android.GradleModelLibrary
import com.altatix.languagehost.android.GradleModelProject
import com.altatix.languagehost.android.ProcessGradleModels
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.deleteRecursively
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

@OptIn(kotlin.io.path.ExperimentalPathApi::class)
class AndroidWorkspaceTest {
    @TempDir
    lateinit var dir: Path

    /**
     * These are getters because dir is only injected after the instance is built.
     */
    private val project get() = dir.resolve("project")
    private val out get() = dir.resolve("out")
    /**
     * JUnit makes a new instance for each test, so each test starts with fresh models.
     */
    private val models = AndroidModels(ProcessGradleModels())

    private fun write(path: String, text: String = "") = project.file(path, text)

    @BeforeEach
    fun build() {
        // The build is an Android app module with a manifest and a plain lib module. It has source
        // folders for app main, app test and lib main.
        write("settings.gradle", "include ':app', ':lib'")
        write("app/build.gradle", "plugins { id 'com.android.application' }")
        write("app/src/main/AndroidManifest.xml", "<manifest/>")
        write("lib/build.gradle.kts")
        listOf("app/src/main/java", "app/src/test/java", "lib/src/main/kotlin").forEach { Files.createDirectories(project.resolve(it)) }
        // The stub is copied from the working directory. COPY_ATTRIBUTES carries its attributes
        // over, which on POSIX include its permissions, so it stays runnable.
        Files.copy(Path.of("stubs/gradle/gradlew"), project.resolve("gradlew"), StandardCopyOption.COPY_ATTRIBUTES)
    }

    @Test
    fun `load reads the model with Gradle, keeps it, and replays it without Gradle`() = runBlocking {
        val read = models.load(project, out)!!
        assertNull(read.failure)
        assertEquals(listOf(":", ":app", ":lib"), read.model.projects.map { it.path })
        assertTrue(Files.isRegularFile(out.resolve("read.json")))

        // With gradlew gone and a finder given an empty list, the second load can only come from
        // the kept read.json, and it must equal the first.
        Files.delete(project.resolve("gradlew"))
        val replayed = AndroidModels(ProcessGradleModels(ExecutableFinder(emptyList()))).load(project, out)!!
        assertEquals(read.model, replayed.model)
        assertNull(replayed.failure)
    }

    @Test
    fun `a read goes stale when a build file changes or awaited code appears, and invalidate forgets it`() = runBlocking {
        models.load(project, out)
        // A fresh load is not stale and exposes debug and release, with debug as the default.
        assertFalse(models.isStale(project))
        assertEquals(AndroidVariants(listOf("debug", "release"), "debug", null), models.findVariants(project))
        assertEquals(
            "BuildConfig, R and view bindings are made by the build: build debug once (:app:assembleDebug) to follow them.",
            models.buildHint(project),
        )
        // A generated buildConfig folder appearing is enough to mark the read stale.
        Files.createDirectories(project.resolve("app/build/generated/source/buildConfig/debug"))
        assertTrue(models.isStale(project))

        models.load(project, out)
        assertFalse(models.isStale(project))
        // Adding just a newline to a build file marks the read stale again.
        write("app/build.gradle", "plugins { id 'com.android.application' }\n")
        assertTrue(models.isStale(project))

        // invalidate deletes the kept file and forgets the variants.
        models.invalidate(project)
        assertFalse(Files.exists(out.resolve("read.json")))
        assertNull(models.findVariants(project))
    }

    @Test
    fun `a failed read gives the skip model and the reason, and a build without Android gives nothing`() = runBlocking {
        // Here there is no settings.gradle and the root build file is empty. The load still
        // returns a model that marks :app as Android. The reason is given as the failure and as
        // the start of the hint.
        Files.delete(project.resolve("settings.gradle"))
        write("build.gradle")
        val read = models.load(project, out)!!
        val reason = "Gradle could not configure the build: run Sync in the Gradle panel to see why."
        assertEquals(reason, read.failure)
        assertEquals(listOf(":app"), read.model.projects.filter { it.android }.map { it.path })
        assertTrue(models.buildHint(project)!!.startsWith(reason))
        assertNull(models.findVariants(project))

        // Without the manifest and with an empty settings file, nothing is Android, so load gives
        // null.
        Files.delete(project.resolve("app/src/main/AndroidManifest.xml"))
        write("settings.gradle")
        assertNull(models.load(project, out))
    }

    @Test
    fun `Eclipse files are written per module, a removed module's folder goes, unchanged files stay`() = runBlocking {
        val paths = PathBundle(project, dir.resolve("ws"), ExecutableFinder(), null)
        val resolver = AndroidWorkspaceResolver(models)
        val written = resolver.openWorkspace(paths, emptyList())!!
        val folder = dir.resolve("ws/android/java")
        assertEquals(folder, written.folder)
        // There is one folder per source folder, named module.sourceSet.
        assertEquals(listOf("app.main", "app.test", "lib.main"), folder.listDirectoryEntries().map { it.name }.sorted())
        assertEquals(6, written.changed.size)
        assertTrue(Files.readString(folder.resolve("app.main/.project")).contains(project.resolve("app/src/main/java").toString()))

        // A second write of the same build changes nothing.
        assertEquals(emptyList(), resolver.openWorkspace(paths, emptyList())!!.changed)

        // Removing lib from disk and from settings removes its lib.main folder on the next write.
        project.resolve("lib").deleteRecursively()
        write("settings.gradle", "include ':app'")
        resolver.openWorkspace(paths, emptyList())
        assertEquals(listOf("app.main", "app.test"), folder.listDirectoryEntries().map { it.name }.sorted())
    }

    @Test
    fun `workspace json is written for the kotlin-lsp backend only`() = runBlocking {
        val paths = PathBundle(project, dir.resolve("ws"), ExecutableFinder(), null)
        val writer = AndroidWorkspaceWriter(models)
        // Given a jdtls launch command, the writer writes nothing and returns null. Given
        // kotlin-lsp, it writes only workspace.json.
        assertNull(writer.openWorkspace(paths, listOf("/opt/jdtls/bin/jdtls")))
        val written = writer.openWorkspace(paths, listOf("/opt/kotlin-lsp/kotlin-lsp"))!!
        val json = dir.resolve("ws/android/kotlin/workspace.json")
        assertEquals(listOf(json), written.changed)
        val modules = (Json.mapper.readValue(Files.readString(json), Map::class.java)["modules"] as List<*>).map { (it as Map<*, *>)["name"] as String }
        assertEquals(listOf("app.main", "app.test", "lib.main"), modules.sorted())
    }

    @Test
    fun `each folder goes to one module and libraries get unique names`() {
        // Both projects claim /src/shared, and b also has /src/b and depends on :a. Each project
        // pulls a library with the same coordinates but a different file.
        val shared = GradleModelComponent("main", listOf("/src/shared"))
        val library = { file: String -> GradleModelLibrary(file, "g", "lib", "1") }
        val model = GradleModel(
            projects = listOf(
                GradleModelProject(path = ":a", components = listOf(shared.copy(classpath = GradleModelClasspath(libraries = listOf(library("/m/1.jar")))))),
                GradleModelProject(path = ":b", components = listOf(shared.copy(sources = listOf("/src/shared", "/src/b"), classpath = GradleModelClasspath(modules = listOf(":a"), libraries = listOf(library("/m/2.jar")))))),
            ),
        )
        val layout = WorkspaceLayoutBuilder.buildLayout(model, emptyMap<String, GeneratedCode>(), SourceJarLocator(null)) { true }
        // The shared folder goes only to a, so b keeps just /src/b.
        assertEquals(listOf(listOf("/src/shared"), listOf("/src/b")), layout.modules.map { m -> m.folders.map { it.path } })
        // The dependency on :a becomes a module reference named a.main.
        assertEquals(listOf("a.main"), layout.modules[1].modules)
        // The second library with the same name gets a (2) suffix.
        assertEquals(listOf("g:lib:1", "g:lib:1 (2)"), layout.libraries.map { it.name })
    }
}
