/*
 * Configures the Angular language server for .ts and .html files. A project root is found by
 * passing angular.json and package.json as markers to AncestorFinder. The server starts only where
 * hasAngularCore finds @angular/core. The server is installed in an "angular" subfolder of the
 * loader's directory.
 */
package app.gradle

import com.altatix.languagehost.install.NpmLockedInstall
import java.nio.file.Path

/** Support for Angular's own language service. */
object AngularSupport {
    /**
     * Without an NpmLockedInstall, or if launchArgs is null, no arguments are built. The probe
     * list drops a null library root and joins the rest with commas, for example
     * "/lib,/tools/angular".
     */
    private val angularSpec = ServerConfig(
        id = "angular",
        displayName = "Angular",
        extensionMap = mapOf("ts" to "typescript", "html" to "html"),
        installHint = "Install it with one click in Settings \u203a Languages \u203a TypeScript and JavaScript",
        argumentsProvider = { ctx ->
            val install = ctx.options as? NpmLockedInstall ?: return@ServerConfig null
            val roots = listOfNotNull(ctx.libraryRoot, install.installDir).joinToString(",")
            install.launchArgs(ctx.projectRoot)?.plus(listOf("--tsProbeLocations", roots, "--ngProbeLocations", roots))
        },
        pathResolver = { source, stop -> AncestorFinder.findRoot(stop, source, listOf("angular.json", "package.json")) },
        projectLoader = { dir -> server(dir.resolve("angular")) },
        enabled = true,
        pathFilter = ::hasAngularCore,
    )

    val spec: ServerConfig get() = angularSpec

    /** The Angular language server, installed as a locked npm package and run over stdio. */
    fun server(installDir: Path): NpmLockedInstall = NpmLockedInstall(
        label = "Angular language server",
        home = installDir,
        lock = "angular",
        entry = "@angular/language-server/index.js",
        args = listOf("--stdio"),
    )

    /** Starts only inside a project that depends on `@angular/core`. */
    fun hasAngularCore(projectRoot: Path): Boolean = NodeModuleLocator.hasPackage(projectRoot, "@angular/core")
}
