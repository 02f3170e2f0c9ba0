package app.gradle

import com.altatix.languagehost.install.NpmLockedInstall
import java.nio.file.Path

/** Support for Angular's own language service. */
object AngularSupport {
    /**
     * resolveParams returns null unless options is an NpmLockedInstall. Both probe flags get the
     * same comma-joined list, with the library root, when present, ahead of the install directory,
     * e.g. "/proj/node_modules,/tools/angular".
     */
    private val angularSpec = ServerDescriptor(
        id = "angular",
        displayName = "Angular",
        languagesByExtension = mapOf("ts" to "typescript", "html" to "html"),
        installHint = "Install it with one click in Settings \u203a Languages \u203a TypeScript and JavaScript",
        resolveParams = { ctx ->
            val install = ctx.options as? NpmLockedInstall ?: return@ServerDescriptor null
            val roots = listOfNotNull(ctx.libraryRoot, install.installDir).joinToString(",")
            install.launchArgs(ctx.projectRoot)?.plus(listOf("--tsProbeLocations", roots, "--ngProbeLocations", roots))
        },
        rootMarker = { source, stop -> AncestorFinder.findRoot(source, stop, listOf("angular.json", "package.json")) },
        executableFinder = { dir -> server(dir.resolve("angular")) },
        enabledByDefault = true,
        shouldStartFor = ::hasAngularCore,
    )

    /**
     * Every read returns the same descriptor instance.
     */
    val spec: ServerDescriptor get() = angularSpec

    /** The Angular language server, installed as a locked npm package and run over stdio. */
    fun server(installDir: Path): NpmLockedInstall = NpmLockedInstall(
        label = "Angular language server",
        installDir = installDir,
        packageName = "angular",
        entryPoint = "@angular/language-server/index.js",
        launchCommand = listOf("--stdio"),
    )

    /** Starts only inside a project that depends on `@angular/core`. */
    fun hasAngularCore(projectRoot: Path): Boolean = NodeModuleLocator.hasPackage(projectRoot, "@angular/core")
}
