/*
 * Describes how the Biome language server is launched and which projects it serves. The descriptor
 * starts the server as the project's executable `.bin/biome` with the `lsp-proxy` argument, and
 * gives no arguments when that binary is absent. `hasBiomeConfig` is the path filter: it accepts a
 * project only when the project has a Biome config file and that binary.
 */
package app.gradle

import java.nio.file.Files
import java.nio.file.Path

/** Language server configuration for Biome, launched as `biome lsp-proxy`. */
object BiomeServer {

    val descriptor: ServerConfig = ServerConfig(
        id = "biome",
        displayName = "Biome",
        extensionMap = mapOf(
            "js" to "javascript",
            "mjs" to "javascript",
            "cjs" to "javascript",
            "jsx" to "javascriptreact",
            "ts" to "typescript",
            "mts" to "typescript",
            "cts" to "typescript",
            "tsx" to "typescriptreact",
            "json" to "json",
            "jsonc" to "jsonc",
            "css" to "css",
        ),
        installHint = "Add Biome to the project: npm install --save-dev --save-exact @biomejs/biome",
        argumentsProvider = { it.projectRoot.findBinary()?.let { binary -> listOf(binary.toString(), "lsp-proxy") } },
        priority = 4,
        pathResolver = { path, boundary -> AncestorFinder.findRoot(boundary, path, configNames) },
        projectScoped = true,
        pathFilter = ::hasBiomeConfig,
    )

    /** The executable `.bin/biome` located by [NodeModuleLocator], or `null`. */
    fun Path.findBinary(): Path? {
        val binary = NodeModuleLocator.findUpwards(this, ".bin/biome") ?: return null
        // A file that exists but lacks execute permission is treated the same as a missing binary.
        return binary.takeIf(Files::isExecutable)
    }

    /**
     * Config files are checked only directly inside `project`, not in its ancestors.
     */
    fun hasBiomeConfig(project: Path): Boolean =
        configNames.any { Files.isRegularFile(project.resolve(it)) }
            && project.findBinary() != null

    private val configNames = listOf("biome.json", "biome.jsonc", ".biome.json", ".biome.jsonc")
}
