package app.gradle

import com.altatix.languagehost.install.NpmRelease
import java.nio.file.Files
import java.nio.file.Path

/** Support for Tailwind CSS. Started inside a project whose own install carries tailwindcss. */
object TailwindSupport {
    /**
     * Starts only when findProjectWithTailwind finds node_modules/tailwindcss/package.json in the
     * workspace root or any ancestor. The server installs into a tailwind subdirectory and runs
     * under node with --stdio. workspaceSettings ignores its argument, so every workspace gets the
     * same tab size of 2 and the same class-function list.
     */
    private val tailwindSpec = ServerConfig(
        id = "tailwind",
        displayName = "Tailwind CSS",
        extensionMap = mapOf(
            "html" to "html",
            "htm" to "html",
            "css" to "css",
            "scss" to "scss",
            "jsx" to "javascriptreact",
            "tsx" to "typescriptreact",
            "js" to "javascript",
            "ts" to "typescript",
            "vue" to "vue",
            "svelte" to "svelte",
            "astro" to "astro",
            "mdx" to "mdx",
        ),
        installHint = "Install it with one click in Settings \u203a Languages \u203a TypeScript and JavaScript",
        argumentsProvider = { ctx -> ctx.options?.launchArgs(ctx.projectRoot) },
        settingsMapProvider = { _ -> settings() },
        priority = 3,
        pathResolver = { source, stop -> AncestorFinder.findRoot(stop, source, listOf("package.json")) },
        projectLoader = { dir -> server(dir.resolve("tailwind")) },
        enabled = true,
        pathFilter = ::findProjectWithTailwind,
    )

    /**
     * Every read returns the same descriptor instance.
     */
    val spec: ServerConfig get() = tailwindSpec

    /** The Tailwind CSS language server, run with Node over stdio. */
    fun server(installDir: Path): NpmToolInstaller = NpmToolInstaller(
        label = "Tailwind CSS language server",
        toolsRoot = installDir,
        release = NpmRelease.loadRelease("@tailwindcss/language-server", base = "tailwind-lsp"),
        packageName = "bin/tailwindcss-language-server",
        command = listOf("--stdio"),
        binaryLocator = ::nodeBinary,
    )

    /** Starts the server only inside a project whose own install carries tailwindcss. */
    fun findProjectWithTailwind(workspaceRoot: Path): Boolean =
        generateSequence(workspaceRoot.toAbsolutePath().normalize()) { it.parent }
            .any { Files.isRegularFile(it.resolve("node_modules/tailwindcss/package.json")) }

    /** Settings for the server: editor tab size and the helper functions whose arguments hold class names. */
    private fun settings(): Map<String, Any> = mapOf(
        "editor" to mapOf("tabSize" to 2),
        "tailwindCSS" to mapOf("classFunctions" to listOf("cn", "clsx", "cva", "cx", "twMerge", "tw")),
    )

    /** Locates the `node` executable. */
    private fun nodeBinary() = ExecutableFinder().findExecutable("node")
}
