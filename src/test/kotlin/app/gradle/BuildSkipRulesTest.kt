/*
 * Checks `BuildSkipRules.skipModel` against a temporary tree with two modules listed in
 * settings.gradle, a stray build file under node_modules and a source folder inside build output.
 * The model must keep only the listed modules. The module with an AndroidManifest.xml is marked
 * Android and gets the platform jar as its boot classpath. Each source component is listed with
 * absolute paths and no classpath.
 */
package app.gradle

import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class BuildSkipRulesTest {
    @TempDir
    lateinit var root: Path

    private fun dirs(vararg paths: String) = paths.forEach { Files.createDirectories(root.resolve(it)) }

    @Test
    fun `skip model has one project per module, android ones on the platform jar`() {
        Files.writeString(root.resolve("settings.gradle"), "include ':app', ':lib'")
        // lib/build/src/main/java and node_modules/x/src must stay out of the model; only app's
        // main and test folders appear in the expected components below.
        dirs("app/src/main/java", "app/src/test/kotlin", "lib/src/main/kotlin", "lib/build/src/main/java", "node_modules/x/src")
        Files.writeString(root.resolve("app/src/main/AndroidManifest.xml"), "<manifest/>")
        Files.writeString(root.resolve("lib/build.gradle.kts"), "")
        Files.writeString(root.resolve("node_modules/x/build.gradle"), "")
        val platform = root.resolve("sdk/platforms/android-34/android.jar")

        val model = BuildSkipRules.skipModel(root, platform, "/jdk")

        assertEquals(2, model.format)
        assertEquals("/jdk", model.javaHome)
        // Sorting by path keeps the destructuring correct whatever order skipModel returns
        // projects in.
        val (app, lib) = model.projects.sortedBy { it.path }
        assertEquals(listOf(":app", ":lib"), listOf(app.path, lib.path))
        assertEquals(true to false, app.android to lib.android)
        assertEquals(listOf(platform.toString()), app.bootClasspath)
        assertEquals(emptyList(), lib.bootClasspath)
        assertEquals(
            listOf("main" to listOf("app/src/main/java"), "test" to listOf("app/src/test/kotlin")),
            app.components.map { c -> c.name to c.sources.map { root.relativize(Path.of(it)).toString() } },
        )
        assertEquals(null, app.components.first().classpath)
    }
}
