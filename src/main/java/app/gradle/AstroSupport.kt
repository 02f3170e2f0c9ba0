/*
 * Configures the Astro language server for .astro files. The Astro config files and then
 * package.json serve as root markers. The server is installed in an "astro" subfolder.
 */
package app.gradle

import com.altatix.languagehost.install.NpmLockedInstall
import java.nio.file.Path

/** Support for Astro. */
object AstroSupport {
    /**
     * The options give the server a TypeScript SDK as typescript.tsdk. NodeModuleLocator looks for
     * it from the library root or the install's modulesDir. If none is found, the options are
     * null.
     */
    private val astroSpec = ServerConfig(
        id = "astro",
        displayName = "Astro",
        extensionMap = mapOf("astro" to "astro"),
        installHint = "Install it with one click in Settings \u203a Languages \u203a Astro",
        argumentsProvider = { ctx -> ctx.options?.launchArgs(ctx.projectRoot) },
        optionsProvider = { ctx ->
            val tsdk = NodeModuleLocator.typescriptLibDir(
                ctx.libraryRoot,
                (ctx.options as? NpmLockedInstall)?.modulesDir,
            )
            tsdk?.let { mapOf("typescript" to mapOf("tsdk" to it.toString())) }
        },
        pathResolver = { source, stop ->
            AncestorFinder.findRoot(
                stop,
                source,
                listOf("astro.config.mjs", "astro.config.ts", "astro.config.js", "package.json"),
            )
        },
        projectLoader = { dir -> server(dir.resolve("astro")) },
    )

    val spec: ServerConfig get() = astroSpec

    /** The Astro language server, installed as a locked npm package and run over stdio. */
    fun server(installDir: Path): NpmLockedInstall = NpmLockedInstall(
        label = "Astro language server",
        home = installDir,
        lock = "astro",
        entry = "@astrojs/language-server/bin/nodeServer.js",
        args = listOf("--stdio"),
    )
}
