package app.gradle

import java.nio.file.Files
import java.nio.file.Path

/** oxlint language server definition; it is only used where the project has its own oxlint binary. */
object OxlintTool {
    /**
     * Config file names looked for directly in the project folder by isOxlintProject, and in its
     * ancestors by findConfigPath.
     */
    private val configFileNames =
        listOf(".oxlintrc.json", ".oxlintrc.jsonc", "oxlint.config.ts", "oxlint.config.mts")

    /** oxlint binary found for `.bin/oxlint`, or null when it is missing or not executable. */
    fun findBinary(dir: Path): Path? = NodeModuleLocator.findUpwards(dir, ".bin/oxlint")
        ?.takeIf { Files.isExecutable(it) }

    /**
     * Both are required: a config file directly in dir, and an executable oxlint binary. A config
     * file alone does not count.
     */
    fun isOxlintProject(dir: Path): Boolean =
        configFileNames.any { Files.isRegularFile(dir.resolve(it)) } && findBinary(dir) != null

    /** Runs the project-installed binary in LSP mode. */
    private fun lspCommand(bundle: PathBundle): List<String>? =
        findBinary(bundle.libraryRoot)?.let { listOf(it.toString(), "--lsp") }

    private fun findConfigPath(start: Path, root: Path): Path? =
        AncestorFinder.findRoot(root, start, configFileNames)

    /**
     * Priority 4. Each listed extension is sent under its LSP language id, so .mjs and .cjs files
     * are reported as javascript.
     */
    val definition = ServerConfig(
        id = "oxlint",
        displayName = "oxlint",
        extensionMap = mapOf(
            "js" to "javascript",
            "mjs" to "javascript",
            "cjs" to "javascript",
            "jsx" to "javascriptreact",
            "ts" to "typescript",
            "mts" to "typescript",
            "cts" to "typescript",
            "tsx" to "typescriptreact",
            "vue" to "vue",
            "svelte" to "svelte",
            "astro" to "astro",
        ),
        installHint = "Add oxlint to the project: npm install --save-dev oxlint",
        argumentsProvider = ::lspCommand,
        priority = 4,
        pathResolver = ::findConfigPath,
        projectScoped = true,
        pathFilter = ::isOxlintProject,
    )
}
