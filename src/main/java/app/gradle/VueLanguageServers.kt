/*
 * Defines two language server configurations for Vue projects: a Vue SFC server and a TypeScript
 * server loaded with the Vue TypeScript plugin, linked to each other through the VueTsPlugin
 * lambda. Both give the same config-file list to AncestorFinder.findRoot as their path resolver,
 * and both load an NpmLockedInstall from a "vue" subdirectory with the lock "vue", so they share
 * one install. The TypeScript server builds its launch arguments and options from that install's
 * modules directory and the located TypeScript lib directory. Only it carries a fallback
 * ArchiveConfig, which decides via isVueProject by reading package.json dependencies.
 */
package app.gradle

import com.altatix.client.Json
import com.altatix.languagehost.install.NpmLockedInstall
import java.nio.file.Files
import java.nio.file.Path

/**
 * Pre-configured server definitions for Vue and TypeScript/JavaScript.
 *
 * Provides two [ServerConfig]s:
 * - [vueServer]: Vue SFC language server (npm `@vue/language-server`)
 * - [vueTypeScriptServer]: TypeScript language server with the `@vue/typescript-plugin`
 *
 * Only [vueTypeScriptServer] carries an [ArchiveConfig].
 */
object VueLanguageServers {

    /**
     * Root markers for both servers' path resolvers; package.json is also the file isVueProject
     * reads.
     */
    private val configFiles = listOf(
        "vite.config.ts", "vite.config.js", "vite.config.mjs",
        "nuxt.config.ts", "nuxt.config.js",
        "package.json",
    )

    // File extensions and their languageIds, handed to the archive config.
    private val extensionToLanguage = mapOf(
        "ts" to "typescript", "mts" to "typescript", "cts" to "typescript",
        "tsx" to "typescriptreact",
        "js" to "javascript", "mjs" to "javascript", "cjs" to "javascript",
        "jsx" to "javascriptreact",
    )

    /**
     * Returns true only when package.json at the root is a regular file, parses as JSON, and lists
     * vue or nuxt as a key in dependencies, devDependencies or peerDependencies; an unreadable or
     * malformed file gives false instead of throwing.
     */
    fun isVueProject(projectRoot: Path): Boolean {
        val pkg = projectRoot.resolve("package.json")
        if (!Files.isRegularFile(pkg)) return false
        val tree = runCatching { Json.mapper.readTree(Files.readAllBytes(pkg)) }
            .getOrNull() ?: return false
        for (section in listOf("dependencies", "devDependencies", "peerDependencies")) {
            // path() returns a missing node for an absent section, and has() on it is false, so no
            // null check is needed.
            val deps = tree.path(section)
            if (deps.has("vue") || deps.has("nuxt")) return true
        }
        return false
    }

    // ── @vue/language-server ──
    val vueServer: ServerConfig = ServerConfig(
        id = "vue",
        displayName = "Vue",
        extensionMap = mapOf("vue" to "vue"),
        installHint = "Install it with one click in Settings › Languages › Vue",
        projectLoader = { root -> NpmLockedInstall(
            label = "Vue language servers",
            home = root.resolve("vue"),
            lock = "vue",
            entry = "@vue/language-server/bin/vue-language-server.js",
            args = listOf("--stdio"),
        ) },
        pathResolver = { start, boundary -> AncestorFinder.findRoot(boundary, start, configFiles) },
        argumentsProvider = { root -> root.options?.launchArgs(root.projectRoot) },
        optionsProvider = { root -> createTypeScriptSdkSettings(root) },
        requiresCompanionServer = true,
        extensionRules = VueTsPlugin { getTypeScriptVueServer() },
    )

    /**
     * vueServer is initialized before vueTypeScriptServer in declaration order, so the lambda
     * calling this function defers the read of vueTypeScriptServer until it is invoked rather than
     * capturing it during vueServer's construction.
     */
    private fun getTypeScriptVueServer(): ServerConfig {
        return vueTypeScriptServer
    }

    /**
     * Yields null when no TypeScript lib directory is found, otherwise a map such as typescript →
     * {tsdk: that directory as a string}; options that are not an NpmLockedInstall pass a null
     * modules dir to the locator.
     */
    private fun createTypeScriptSdkSettings(root: PathBundle): Map<String, Any>? {
        val install = root.options as? NpmLockedInstall
        val modulesDir = install?.modulesDir
        val tsSdk = NodeModuleLocator.typescriptLibDir(root.libraryRoot, modulesDir) ?: return null
        return mapOf("typescript" to mapOf("tsdk" to tsSdk.toString()))
    }

    /**
     * Same settings as vueServer's projectLoader, except installDir is used as given. The
     * TypeScript server passes root.resolve("vue"), so both servers share one install directory.
     */
    fun createVueInstall(root: Path): NpmLockedInstall = NpmLockedInstall(
        label = "Vue language servers",
        home = root,
        lock = "vue",
        entry = "@vue/language-server/bin/vue-language-server.js",
        args = listOf("--stdio"),
    )

    // ── TypeScript language server + @vue/typescript-plugin ──
    val vueTypeScriptServer: ServerConfig = ServerConfig(
        id = "vue-typescript",
        displayName = "Vue (TypeScript)",
        extensionMap = mapOf("vue" to "vue"),
        installHint = "Install it with one click in Settings › Languages › Vue",
        argumentsProvider = { root ->
            val install = root.options as? NpmLockedInstall
            val nodeBin = root.layout.findExecutable("node")
            if (install?.isInstalled != true || nodeBin == null) null
            else listOf(
                nodeBin.toString(),
                install.modulesDir.resolve("typescript-language-server/lib/cli.mjs").toString(),
                "--stdio",
            )
        },
        optionsProvider = { root ->
            val install = root.options as? NpmLockedInstall
            val modulesDir = install?.modulesDir
            val plugins = listOfNotNull(modulesDir?.let {
                // The plugin entry exists only when options is an NpmLockedInstall, with location
                // set to its modules dir; otherwise plugins is an empty list. tsserver is set only
                // if tsserver.js is a regular file in the located lib dir, and maps to null
                // otherwise.
                mapOf(
                    "name" to "@vue/typescript-plugin",
                    "location" to it.toString(),
                    "languages" to listOf("vue"),
                )
            })
            val tsLibDir = NodeModuleLocator.typescriptLibDir(root.libraryRoot, modulesDir)
            val tsserverPath = tsLibDir?.resolve("tsserver.js")
                ?.takeIf { Files.isRegularFile(it) }
                ?.let { mapOf("path" to it.toString()) }
            mapOf(
                "plugins" to plugins,
                "tsserver" to tsserverPath,
                "preferences" to InlayHintConfig.inlayHintOptions,
            )
        },
        settingsMapProvider = { _ -> InlayHintConfig.allInlayHints },
        pathResolver = { start, boundary -> AncestorFinder.findRoot(boundary, start, configFiles) },
        overrideMap = mapOf(
            "typescript" to "TypeScript",
            "typescriptreact" to "TypeScript",
            "javascript" to "JavaScript",
            "javascriptreact" to "JavaScript",
        ),
        projectLoader = { root -> createVueInstall(root.resolve("vue")) },
        fallbackConfig = ArchiveConfig(extensionToLanguage, ::isVueProject),
    )
}
