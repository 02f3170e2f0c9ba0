package app.gradle

import com.altatix.languagehost.install.NpmRelease

import java.nio.file.Files
import java.nio.file.Path

/**
 * Descriptor for ESLint run as a language server.
 *
 * A project is linted only when it has an ESLint config file and an `eslint` package in the
 * `node_modules` folder of its root or one of the root's ancestors.
 */
internal object EslintLanguage {

    /**
     * Each hook is a function reference below. Detection goes through hasEslintProject, so a root
     * needs both a config file and an installed eslint package.
     */
    val descriptor: ServerConfig = ServerConfig(
        id = "eslint",
        displayName = "ESLint",
        extensionMap = mapOf(
            "js" to "javascript",
            "mjs" to "javascript",
            "cjs" to "javascript",
            "jsx" to "javascriptreact",
            "ts" to "typescript",
            "mts" to "typescript",
            "cts" to "typescript",
            "tsx" to "typescriptreact",
        ),
        installHint = "Install it with one click in Settings › Languages › TypeScript and JavaScript",
        argumentsProvider = ::resolveServer,
        settingsMapProvider = ::buildSettings,
        priority = 4,
        pathResolver = ::resolveWithConfig,
        projectLoader = ::eslintServerAt,
        projectScoped = true,
        pathFilter = ::hasEslintProject,
    )

    /** The installable server tool; `root` controls where the server would be installed. */
    fun createServer(root: Path): NpmToolInstaller = NpmToolInstaller(
        label = "ESLint language server",
        toolsRoot = root,
        release = NpmRelease.loadRelease(
            name = "@lsp-mux/vscode-eslint-lsp",
            base = "eslint-lsp",
        ),
        packageName = "main.js",
        command = listOf("--stdio"),
        binaryLocator = ::findNodePath,
    )

    /** The config file names ESLint reads, flat-config and legacy forms both. */
    private val configFileNames = listOf(
        "eslint.config.js",
        "eslint.config.mjs",
        "eslint.config.cjs",
        "eslint.config.ts",
        "eslint.config.mts",
        "eslint.config.cts",
        ".eslintrc.js",
        ".eslintrc.cjs",
        ".eslintrc.yaml",
        ".eslintrc.yml",
        ".eslintrc.json",
        ".eslintrc",
    )

    /**
     * A project is lintable by ESLint iff it has an ESLint config file AND an `eslint` package
     * in `node_modules` of the root or one of its ancestors.
     */
    fun hasEslintProject(root: Path): Boolean =
        configFileNames.any { Files.isRegularFile(root.resolve(it)) } &&
            generateSequence(root.toAbsolutePath().normalize(), Path::getParent)
                .any { Files.isRegularFile(it.resolve("node_modules/eslint/package.json")) }

    /**
     * These settings describe the workspace as libraryRoot, while resolveServer launches against
     * projectRoot.
     */
    private fun buildSettings(paths: PathBundle): Map<String, Any?> {
        // A path with no file name, such as a filesystem root, gets an empty name here instead of
        // null.
        val rootName = paths.libraryRoot.fileName?.toString().orEmpty()
        return mapOf(
            "validate" to "on",
            "packageManager" to "npm",
            "useESLintClass" to false,
            "codeActionOnSave" to mapOf("mode" to "all"),
            "format" to false,
            "quiet" to false,
            "onIgnoredFiles" to "off",
            "options" to mapOf<String, Any>(),
            "rulesCustomizations" to emptyList<Any>(),
            "run" to "onType",
            "problems" to mapOf("shortenToSingleLine" to false),
            "nodePath" to null,
            "workingDirectory" to mapOf("mode" to "location"),
            // The workspace root, as a URI and a display name.
            "workspaceFolder" to mapOf(
                "uri" to paths.libraryRoot.toUri().toString(),
                "name" to rootName,
            ),
            "codeAction" to mapOf(
                "disableRuleComment" to mapOf(
                    "enable" to true,
                    "location" to "separateLine",
                    "commentStyle" to "line",
                ),
                "showDocumentation" to mapOf("enable" to false),
            ),
        )
    }

    /**
     * Null when paths carries no options; otherwise whatever those options give for projectRoot.
     */
    private fun resolveServer(paths: PathBundle): List<String>? =
        paths.options?.launchArgs(paths.projectRoot)

    /**
     * This uses the same config file names as hasEslintProject, so detection and per-file
     * resolution agree on what counts as a config.
     */
    private fun resolveWithConfig(file: Path, project: Path): Path? =
        AncestorFinder.findRoot(project, file, configFileNames)

    /** The server installs into an `eslint` folder under [modulesRoot]. */
    private fun eslintServerAt(modulesRoot: Path): Installable =
        createServer(modulesRoot.resolve("eslint"))

    /**
     * This becomes the installer's binaryLocator and is null when no node executable is found.
     */
    private fun findNodePath(): Path? = ExecutableFinder().findExecutable(arrayOf("node"))

}
