/*
 * A command-line check of the language host against a real folder. It lists which servers take
 * which files, and their roots. It installs the JSON server into the tools folder and prints its
 * launch arguments and settings. It prints the Python settings. For an Android project it writes
 * the Eclipse files and lists what changed.
 */
package com.altatix.languagehost.example

import app.gradle.AndroidProjectDetector
import app.gradle.AndroidWorkspaceResolver
import app.gradle.AngularSupport
import app.gradle.AstroSupport
import app.gradle.BiomeServer
import app.gradle.EslintLanguage
import app.gradle.ExecutableFinder
import app.gradle.OxlintTool
import app.gradle.PathBundle
import app.gradle.PythonProjectFinder
import app.gradle.RuffTool
import app.gradle.SvelteServer
import app.gradle.TailwindSupport
import app.gradle.VueLanguageServers
import app.gradle.WebLanguageServers
import com.altatix.client.Json
import com.altatix.languagehost.android.AndroidModels
import com.altatix.languagehost.android.ProcessGradleModels
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.name
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

/** Tries the language host on a folder: `TOOLS_DIR PROJECT_DIR`. */
fun main(args: Array<String>) {
    // Exits with code 2 when the project argument is missing, blank or not a folder; the tools
    // path is not checked.
    if (args.size < 2 || args[1].isBlank() || !Path.of(args[1]).isDirectory()) {
        System.err.println("usage: Example TOOLS_DIR PROJECT_DIR (an existing folder)")
        exitProcess(2)
    }
    val tools = Path.of(args[0]).toAbsolutePath()
    // toRealPath resolves symbolic links, so the walked files relativize cleanly against it.
    val project = Path.of(args[1]).toRealPath()
    val json = Json.mapper.writerWithDefaultPrettyPrinter()

    // Skips any file with a path part, relative to the project, that starts with a dot or is
    // node_modules, for example src/.cache/x or web/node_modules/y.
    val files = Files.walk(project).use { paths ->
        paths.filter { Files.isRegularFile(it) && project.relativize(it).none { part -> part.name.startsWith(".") || part.name == "node_modules" } }.toList()
    }
    val servers = listOf(
        AngularSupport.spec, AstroSupport.spec, BiomeServer.descriptor, EslintLanguage.descriptor, OxlintTool.definition,
        RuffTool.definition, SvelteServer.definition, TailwindSupport.spec, VueLanguageServers.vueServer,
        VueLanguageServers.vueTypeScriptServer, WebLanguageServers.htmlServer, WebLanguageServers.cssServer, WebLanguageServers.jsonServer,
    )
    println("Servers for $project:")
    for (server in servers) {
        // A server's fallback mappings apply only when its fallback filter accepts the project.
        val fallback = server.fallbackConfig?.filter?.invoke(project) == true
        val taken = files.filter { server.hasMapping(it.name) || (fallback && server.hasFallbackMapping(it.name)) }
        // A server is listed only when it takes at least one file and its path filter accepts the
        // project.
        if (taken.isEmpty() || !server.pathFilter(project)) continue
        // Roots are shown relative to the project, with the project itself shown as a dot.
        val roots = taken.mapNotNull { server.pathResolver(it, project) }.distinct().map { project.relativize(it).toString().ifEmpty { "." } }
        println("  ${server.id} (${server.displayName}): ${taken.size} files, root ${roots.joinToString()}")
    }

    val install = WebLanguageServers.jsonServer.projectLoader!!(tools)
    println("Installing the ${install.label} into $tools ...")
    runBlocking { install.install {} }
    val paths = PathBundle(project, project, ExecutableFinder(), install)
    println("JSON server: ${WebLanguageServers.jsonServer.argumentsProvider(paths)?.joinToString(" ")}")
    println("JSON server settings: ${json.writeValueAsString(WebLanguageServers.jsonServer.settingsMapProvider(paths))}")

    println("Python settings: ${json.writeValueAsString(PythonProjectFinder.buildSettings(project))}")

    if (AndroidProjectDetector.isAndroidProject(project)) {
        val models = AndroidModels(ProcessGradleModels())
        // The workspace files go under the tools folder's workspace directory, and no installer is
        // passed.
        val written = runBlocking { AndroidWorkspaceResolver(models).openWorkspace(PathBundle(project, tools.resolve("workspace"), ExecutableFinder(), null), emptyList()) }
        models.buildHint(project)?.let { println("Android: $it") }
        println("Eclipse project files written to ${written?.folder}:")
        written?.changed?.forEach { println("  ${written.folder.relativize(it)}") }
    }
}
