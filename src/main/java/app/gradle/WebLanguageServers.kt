package app.gradle

import com.altatix.languagehost.install.NpmLockedInstall
import java.nio.file.Path

/**
 * The bundled language-server definitions for HTML, CSS and JSON editing, all served out of the
 * single `vscode-langservers-extracted` npm bundle and run via Node.
 */
object WebLanguageServers {
    /** The pinned install of the single npm package behind all three servers. */
    fun htmlJsonServerInstall(dir: Path): NpmLockedInstall = NpmLockedInstall(
        label = "HTML, CSS and JSON language servers",
        home = dir,
        lock = "web",
        entry = "vscode-langservers-extracted/bin/vscode-html-language-server",
        args = listOf("--stdio"),
    )

    private val validateOn = mapOf("validate" to true)

    private fun serverArgs(scriptName: String, paths: PathBundle): List<String>? {
        // Any missing piece yields null rather than a command: a non-npm install, an install not
        // yet done, or no `node` on the path.
        val install = paths.options as? NpmLockedInstall ?: return null
        if (!install.isInstalled) return null
        val node = paths.layout.findExecutable("node") ?: return null
        // All three servers come from one package, so only the script name differs.
        val script = install.modulesDir.resolve("vscode-langservers-extracted/bin/$scriptName")
        return listOf(node.toString(), script.toString(), "--stdio")
    }

    /** The project root for a file, found by its `package.json`. */
    private fun findPackageJson(start: Path, workspace: Path): Path? =
        AncestorFinder.findRoot(workspace, start, listOf("package.json"))

    private fun cssSettings(paths: PathBundle): Map<String, Any> {
        // One map instance serves all three stylesheet sections.
        val section = mapOf("validate" to true)
        return mapOf("css" to section, "scss" to section, "less" to section)
    }

    /**
     * The css section here lets the HTML server validate embedded styles.
     */
    private fun htmlSettings(paths: PathBundle): Map<String, Any> = mapOf(
        "html" to mapOf("validate" to mapOf("scripts" to true, "styles" to true)),
        "css" to validateOn,
        "javascript" to mapOf("validate" to mapOf("enable" to true)),
    )

    /** Settings for the JSON server, including its schema mappings. */
    private fun jsonSettings(paths: PathBundle): Map<String, Any> = mapOf(
        "json" to mapOf(
            "validate" to mapOf("enable" to true),
            "format" to mapOf("enable" to true),
            "schemas" to jsonSchemas(paths),
        ),
    )

    /** The shipped schemas, unpacked beside the install, plus the mappings [JsonSchemaMappings] collects. */
    fun jsonSchemas(paths: PathBundle): List<Map<String, Any?>> {
        val install = paths.options as? NpmLockedInstall
        // Without an npm install, there are no shipped mappings, only the collected ones.
        val shipped = install?.let {
            // Catches every failure of the unpack, including a digest or path check, and logs it
            // instead of throwing.
            runCatching {
                // The install directory comes from `<dir>/web` (projectLoader), so schemas land in
                // the sibling `<dir>/json-schemas`. Their file: URIs match the JSON server's
                // handledSchemaProtocols.
                SchemaUnpacker.buildSchemaAssociations(
                    SchemaUnpacker.unpackSchemas(it.installDir.parent.resolve("json-schemas")),
                )
            }.onFailure {
                // A failed unpack costs only the shipped schema mappings, not the server.
                System.err.println("JSON language server: the shipped schemas could not be unpacked: $it")
            }.getOrNull()
        }.orEmpty()
        // Shipped mappings come first, then the collected ones.
        return shipped + JsonSchemaMappings.collectSchemas(paths.libraryRoot)
    }

    /**
     * Builds one server configuration, so the CSS, HTML and JSON servers keep one shape and differ
     * only in the server they run, the file types they are offered, their settings and their options.
     */
    private fun createServer(
        name: String,
        id: String,
        extensions: Map<String, String>,
        executable: String,
        settings: (PathBundle) -> Map<String, Any>,
        options: Map<String, Any>,
    ): ServerConfig = ServerConfig(
        displayName = name,
        id = id,
        extensionMap = extensions,
        installHint = "Install it with one click in Settings › Languages › HTML, CSS and JSON",
        argumentsProvider = { serverArgs(executable, it) },
        optionsProvider = { options },
        settingsMapProvider = settings,
        pathResolver = ::findPackageJson,
        projectLoader = { htmlJsonServerInstall(it.resolve("web")) },
    )

    /** vscode-css-language-server, for CSS, SCSS and Less files. */
    val cssServer: ServerConfig =
        createServer(
            name = "css",
            id = "CSS",
            extensions = mapOf("css" to "css", "scss" to "scss", "less" to "less"),
            executable = "vscode-css-language-server",
            settings = ::cssSettings,
            options = mapOf("provideFormatter" to true),
        )

    /** vscode-html-language-server, for `.html`, `.htm` and `.xhtml` files, with embedded CSS and JavaScript. */
    val htmlServer: ServerConfig =
        createServer(
            name = "html",
            id = "HTML",
            extensions = mapOf("html" to "html", "htm" to "html", "xhtml" to "html"),
            executable = "vscode-html-language-server",
            settings = ::htmlSettings,
            options = mapOf(
                "provideFormatter" to true,
                "embeddedLanguages" to mapOf("css" to true, "javascript" to true),
                "configurationSection" to listOf("html", "css", "javascript"),
            ),
        )

    /** vscode-json-language-server, for JSON and JSONC files. */
    val jsonServer: ServerConfig =
        createServer(
            name = "json",
            id = "JSON",
            extensions = mapOf("json" to "json", "jsonc" to "jsonc"),
            executable = "vscode-json-language-server",
            settings = ::jsonSettings,
            options = mapOf("provideFormatter" to true, "handledSchemaProtocols" to listOf("file")),
        )
}
