/*
 * Turns a Gradle model into a workspace layout in two passes. The first pass collects each
 * component's existing source folders, plus the project's generated folders for non-test
 * components, and lets each folder path belong to only one component. The second pass makes a
 * module for each component that kept folders. It links that module to other built modules and
 * names its jars through a `LibraryResolver`, which keeps one entry per jar path and reports them
 * all at the end.
 */
package app.gradle

import com.altatix.languagehost.android.GeneratedCode
import com.altatix.languagehost.android.GradleModel
import com.altatix.languagehost.android.GradleModelComponent
import com.altatix.languagehost.android.GradleModelLibrary
import com.altatix.languagehost.android.GradleModelProject
import com.altatix.languagehost.android.WorkspaceFolder
import com.altatix.languagehost.android.WorkspaceLayout
import com.altatix.languagehost.android.WorkspaceLibrary
import com.altatix.languagehost.android.WorkspaceModule
import java.nio.file.Files
import java.nio.file.Path

/** Builds the workspace's modules and libraries from a Gradle model. */
object WorkspaceLayoutBuilder {

    /**
     * `isDirectory` decides which source paths become folders; by default it checks the real file
     * system.
     */
    fun buildLayout(
        model: GradleModel,
        generatedCodes: Map<String, GeneratedCode>,
        locator: SourceJarLocator,
        isDirectory: (String) -> Boolean = { Files.isDirectory(Path.of(it)) },
    ): WorkspaceLayout {
        val root = model.projects.find { it.path == ":" }
        // Uses the root project's name first, then the last segment of `model.root`, and finally
        // "root" when that path has no file name.
        val rootName = root?.name ?: Path.of(model.root).fileName?.toString() ?: "root"

        fun moduleName(project: GradleModelProject, source: String): String {
            // For example, path ":app:feature" with source "main" gives "app.feature.main"; the
            // root path ":" trims to empty and so uses `rootName`.
            val qualifier = project.path.trim(':').replace(':', '.').ifEmpty { rootName }
            return "$qualifier.$source"
        }

        val foldersBySource = LinkedHashMap<Pair<GradleModelProject, GradleModelComponent>, List<WorkspaceFolder>>()
        // `claimed.add` is false for a path that is already taken, so a folder shared by several
        // components goes only to the first one in project and component order.
        val claimed = HashSet<String>()
        for (project in model.projects) {
            for (component in project.components) {
                val folders = buildList {
                    for (source in component.sources) {
                        if (isDirectory(source)) add(WorkspaceFolder(source, generated = false))
                    }
                    // Generated sources are given only to non-test components.
                    if (!component.test) {
                        // Every non-test component of a project reads the same generated list, but
                        // the claimed filter leaves those folders only with the first such
                        // component.
                        for (source in generatedCodes[project.path]?.sources.orEmpty()) {
                            if (isDirectory(source)) add(WorkspaceFolder(source, generated = true))
                        }
                    }
                }.filter { claimed.add(it.path) }

                // Components left without folders get no module, so they never enter
                // `moduleNames`.
                if (folders.isNotEmpty()) foldersBySource[project to component] = folders
            }
        }

        val moduleNames = foldersBySource.keys.map { (project, component) ->
            moduleName(project, component.name)
        }.toHashSet()
        val projectsByPath = model.projects.associateBy { it.path }
        val libraries = LibraryResolver(locator)

        val modules = foldersBySource.map { (key, folders) ->
            val (project, component) = key
            val name = moduleName(project, component.name)

            val dependsOn = buildSet {
                // A test component depends on its project's main module.
                if (component.test) add(moduleName(project, "main"))
                // Project modules on the classpath map to their main modules.
                component.classpath?.modules.orEmpty()
                    .forEach { projectsByPath[it]?.let { p -> add(moduleName(p, "main")) } }
            }

            // Each resolve call also registers the jar with the resolver, so the final library
            // list holds only jars that some module referenced; the set drops repeated names.
            val libraryPaths = buildSet {
                project.bootClasspath.forEach { add(libraries.resolveBootJar(it)) }
                generatedCodes[project.path]?.jars.orEmpty().forEach { add(libraries.resolveJar(it)) }
                component.classpath?.libraries.orEmpty().forEach { add(libraries.resolveLibrary(it)) }
            }

            // Dependencies on modules that were never built are dropped, and so is a dependency on
            // the module itself.
            WorkspaceModule(
                name = name,
                test = component.test,
                android = project.android,
                folders = folders,
                modules = dependsOn.filter { it in moduleNames && it != name },
                libraries = libraryPaths.toList(),
            )
        }

        // This is read after all modules are mapped, so it lists every registered jar in first-use
        // order.
        return WorkspaceLayout(modules, libraries.libraries())
    }

    private class LibraryResolver(private val locator: SourceJarLocator) {
        private val libraries = LinkedHashMap<String, WorkspaceLibrary>()
        private val usedNames = HashSet<String>()

        fun resolveLibrary(library: GradleModelLibrary): String = resolveName(
            binaryJar = library.file,
            displayName = library.coordinate,
            sourceJar = { locator.findSourcesJar(library) },
        )

        fun resolveBootJar(bootJar: String): String =
            resolveName(bootJar, displayName = null) { locator.findStubsSource(bootJar) }

        fun resolveJar(binaryJar: String): String =
            resolveName(binaryJar, displayName = null) { null }

        fun libraries(): List<WorkspaceLibrary> = libraries.values.toList()

        private fun resolveName(binaryJar: String, displayName: String?, sourceJar: () -> String?): String {
            // A jar that was already seen returns its existing name, so its source jar is looked
            // up only once.
            libraries[binaryJar]?.let { return it.name }

            // Without a display name, "/x/libs/foo.jar" gives the base "libs/foo.jar".
            val base = displayName ?: Path.of(binaryJar).let { jar ->
                listOfNotNull(jar.parent?.fileName?.toString(), jar.fileName?.toString()).joinToString("/")
            }

            // `usedNames.add` fails for a name already taken, so a second distinct jar with base
            // "foo" becomes "foo (2)" and a third becomes "foo (3)".
            val name = generateSequence(1) { it + 1 }
                .map { suffix -> if (suffix == 1) base else "$base ($suffix)" }
                .first { usedNames.add(it) }

            libraries[binaryJar] = WorkspaceLibrary(name, binaryJar, sourceJar())
            return name
        }
    }
}
