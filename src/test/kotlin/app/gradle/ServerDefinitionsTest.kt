/*
 * Tests for the language server definitions: extension-to-language mapping, project filters and
 * root resolution, and launch commands built from locked npm installs. They also cover settings,
 * initialization options and the JSON server's schema list. Every definition is checked through
 * the same members (pathResolver, pathFilter, argumentsProvider, settingsMapProvider and
 * optionsProvider), each fed a PathBundle made by bundle. installed imitates a finished install by
 * writing its entry file, and that file's presence is what turns argumentsProvider from null into
 * a command.
 */
package app.gradle

import com.altatix.languagehost.install.NpmLockedInstall
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ServerDefinitionsTest {
    @TempDir
    lateinit var dir: Path

    private fun file(path: String, text: String = "{}") = dir.file(path, text)

    private fun executable(path: String) = dir.executable(path)

    /** The install with its entry point in place, as `npm ci` leaves it. */
    private fun installed(install: NpmLockedInstall) = install.also { Files.createDirectories(it.rootPath.parent); Files.writeString(it.rootPath, "") }

    /**
     * Looked up on the real PATH; each expected launch command starts with this value.
     */
    private val node = ExecutableFinder().findExecutable("node").toString()

    /**
     * The project folder fills the bundle's second path and, unless given, its first; options
     * carries the install, or null for none.
     */
    private fun bundle(options: Installable?, library: Path = dir.resolve("project")) = PathBundle(library, dir.resolve("project"), ExecutableFinder(), options)

    @Test
    fun `extensions map to language ids, and Vue's TypeScript mapping applies to Vue projects only`() {
        val biome = BiomeServer.descriptor
        // Matching ignores extension case, so .TSX maps to typescriptreact.
        assertEquals("typescriptreact", biome.findMapping("src/App.TSX"))
        assertTrue(biome.hasMapping("a.jsonc"))
        assertNull(biome.findMapping("Makefile"))
        assertEquals("Biome", biome.resolveOverride("a.ts"))

        val vue = VueLanguageServers.vueTypeScriptServer
        assertEquals("vue", vue.findMapping("App.vue"))
        assertEquals("typescript", vue.findMapping("main.mts"))
        // .ts has only a fallback mapping in the Vue TypeScript server, while .mts maps directly.
        assertFalse(vue.hasMapping("main.ts"))
        assertTrue(vue.hasFallbackMapping("main.ts"))
        assertEquals("TypeScript", vue.resolveOverride("main.ts"))
        assertEquals("JavaScript", vue.resolveOverride("main.jsx"))
        assertEquals("Vue (TypeScript)", vue.resolveOverride("App.vue"))
        assertEquals("TypeScript", vue.getOverrideOrDefault("typescript"))

        file("vue-app/package.json", """{"devDependencies": {"nuxt": "4"}}""")
        file("react-app/package.json", """{"dependencies": {"react": "19"}}""")
        file("broken/package.json", "{")
        // The fallback applies where package.json lists nuxt; a React project and unparseable JSON
        // both give false.
        assertEquals(listOf(true, false, false), listOf("vue-app", "react-app", "broken").map { vue.fallbackConfig!!.filter(dir.resolve(it)) })
    }

    @Test
    fun `a server starts only with its config and its tool, and roots at the nearest marker inside the boundary`() {
        // Each pair is a config file marking a project root and a tool that must be installed.
        // Svelte has no tool, so only its root resolution is checked.
        val cases = listOf(
            BiomeServer.descriptor to listOf("biome.json", "node_modules/.bin/biome"),
            EslintLanguage.descriptor to listOf("eslint.config.mjs", "node_modules/eslint/package.json"),
            OxlintTool.definition to listOf(".oxlintrc.json", "node_modules/.bin/oxlint"),
            TailwindSupport.spec to listOf("package.json", "node_modules/tailwindcss/package.json"),
            AngularSupport.spec to listOf("angular.json", "node_modules/@angular/core/package.json"),
            SvelteServer.definition to listOf("svelte.config.js"),
        )
        for ((server, files) in cases) {
            val project = dir.resolve(server.id)
            // Padding with null gives the destructuring a second element when the list holds only
            // the config.
            val (config, tool) = files + listOf(null)
            file("${server.id}/$config")
            // A second config in packages/web makes a nested root closer to the source file.
            file("${server.id}/packages/web/$config")
            val source = project.resolve("packages/web/src/main.ts")
            assertEquals(project.resolve("packages/web"), server.pathResolver(source, project), server.id)
            val other = project.resolve("lib/src/util.ts")
            // lib has no config, so its file resolves up to the project folder.
            assertEquals(project, server.pathResolver(other, project), server.id)
            // With lib itself as the boundary, the search stops there and returns lib.
            assertEquals(project.resolve("lib"), server.pathResolver(other, project.resolve("lib")), server.id)
            if (tool == null) continue
            // Without its tool, every server but Tailwind rejects the project; Tailwind is left
            // out of this check.
            if (server != TailwindSupport.spec) assertFalse(server.pathFilter(project), server.id)
            // .bin entries must be executable; package.json entries are plain files.
            if (tool.contains(".bin/")) executable("${server.id}/$tool") else file("${server.id}/$tool")
            assertTrue(server.pathFilter(project), server.id)
            assertTrue(server.pathFilter(project.resolve("packages/web")), server.id)
            // From lib, which has no config of its own, only tailwind and angular accept the
            // folder.
            assertEquals(server.id in listOf("tailwind", "angular"), server.pathFilter(project.resolve("lib")), server.id)
        }
        // The biome project has no tailwindcss package, so Tailwind rejects it.
        assertFalse(TailwindSupport.spec.pathFilter(dir.resolve("biome")))
    }

    @Test
    fun `launch commands come from an installed install, and there is none before`() {
        val angular = AngularSupport.server(dir.resolve("angular"))
        // Before the entry file exists, no command is built.
        assertNull(AngularSupport.spec.argumentsProvider(bundle(angular)))
        installed(angular)
        // The project folder and the install folder, comma-joined, serve as both TypeScript and
        // Angular probe locations.
        val roots = "${dir.resolve("project")},${angular.installDir}"
        assertEquals(
            listOf(node, angular.rootPath.toString(), "--stdio", "--tsProbeLocations", roots, "--ngProbeLocations", roots),
            AngularSupport.spec.argumentsProvider(bundle(angular)),
        )
        // With no install in the bundle there is no command either.
        assertNull(AngularSupport.spec.argumentsProvider(bundle(null)))

        val web = WebLanguageServers.htmlJsonServerInstall(dir.resolve("web"))
        assertNull(WebLanguageServers.cssServer.argumentsProvider(bundle(web)))
        installed(web)
        // The CSS server runs a binary from the shared HTML and JSON install's modules, not the
        // install's own entry file.
        assertEquals(
            listOf(node, web.modulesDir.resolve("vscode-langservers-extracted/bin/vscode-css-language-server").toString(), "--stdio"),
            WebLanguageServers.cssServer.argumentsProvider(bundle(web)),
        )

        val vue = VueLanguageServers.createVueInstall(dir.resolve("vue"))
        assertNull(VueLanguageServers.vueTypeScriptServer.argumentsProvider(bundle(vue)))
        installed(vue)
        assertEquals(
            listOf(node, vue.modulesDir.resolve("typescript-language-server/lib/cli.mjs").toString(), "--stdio"),
            VueLanguageServers.vueTypeScriptServer.argumentsProvider(bundle(vue)),
        )
        // The Vue server runs the install's entry file, while its TypeScript server runs a module
        // inside the same install.
        assertEquals(listOf(node, vue.rootPath.toString(), "--stdio"), VueLanguageServers.vueServer.argumentsProvider(bundle(vue)))
    }

    @Test
    fun `settings and initialization options name the workspace and TypeScript`() {
        val project = dir.resolve("project")
        assertEquals(
            mapOf("uri" to project.toUri().toString(), "name" to "project"),
            EslintLanguage.descriptor.settingsMapProvider(bundle(null))["workspaceFolder"],
        )
        assertEquals(mapOf("tabSize" to 2), TailwindSupport.spec.settingsMapProvider(bundle(null))["editor"])

        val vue = VueLanguageServers.createVueInstall(dir.resolve("vue"))
        // With no install and no project TypeScript, Astro's options are null.
        assertNull(AstroSupport.spec.optionsProvider(bundle(null)))
        file("vue/${vue.installDir.fileName}/node_modules/typescript/lib/typescript.js", "")
        val installedLib = vue.modulesDir.resolve("typescript/lib")
        // With typescript.js in the install, tsdk points at the install's typescript/lib.
        assertEquals(mapOf("typescript" to mapOf("tsdk" to installedLib.toString())), AstroSupport.spec.optionsProvider(bundle(vue)))
        file("project/node_modules/typescript/lib/typescript.js", "")
        file("project/node_modules/typescript/lib/tsserver.js", "")
        val projectLib = project.resolve("node_modules/typescript/lib")
        // A TypeScript in the project's node_modules takes precedence over the installed one.
        assertEquals(mapOf("typescript" to mapOf("tsdk" to projectLib.toString())), AstroSupport.spec.optionsProvider(bundle(vue)))

        // The Vue plugin loads from the install's node_modules for vue files only, while tsserver
        // points at the project's tsserver.js.
        val options = VueLanguageServers.vueTypeScriptServer.optionsProvider(bundle(vue)) as Map<*, *>
        assertEquals(listOf(mapOf("name" to "@vue/typescript-plugin", "location" to vue.modulesDir.toString(), "languages" to listOf("vue"))), options["plugins"])
        assertEquals(mapOf("path" to projectLib.resolve("tsserver.js").toString()), options["tsserver"])
    }

    @Test
    fun `the JSON server's schemas are the shipped ones, unpacked and checked, then the project's`() {
        file("project/node_modules/@biomejs/biome/configuration_schema.json")
        file("project/node_modules/@biomejs/biome/package.json", """{"version": "2.0.1"}""")
        file("project/node_modules/nx/schemas/nx-schema.json")
        val web = WebLanguageServers.htmlJsonServerInstall(dir.resolve("tools/web"))
        // Only the Biome and nx schema files exist in the project; the Turbo schema comes from the
        // shipped resources.
        val schemas = WebLanguageServers.jsonSchemas(bundle(web))

        val index = SchemaUnpacker.readResource("index.json")
        // The unpack folder is named by the first 16 hex digits of the SHA-256 of index.json, so a
        // changed index unpacks into a new folder.
        val key = MessageDigest.getInstance("SHA-256").digest(index).joinToString("") { "%02x".format(it) }.take(16)
        val turbo = dir.resolve("tools/web/json-schemas/$key/turbo/schema.json")
        // The unpacked file must match the resource byte for byte.
        assertEquals(SchemaUnpacker.readResource("turbo/schema.json").toList(), Files.readAllBytes(turbo).toList())
        val turboUri = turbo.toUri().toString()
        val biome = dir.resolve("project/node_modules/@biomejs/biome/configuration_schema.json").toUri().toString()
        // Expected order: the shipped Turbo schema by file match, then its known remote addresses
        // redirected to the local copy. Next come Biome's project schema and its versioned
        // address, and last nx's.
        assertEquals(
            listOf(
                mapOf("fileMatch" to listOf("turbo.json"), "url" to turboUri),
                mapOf("url" to "https://turborepo.org/schema.json", "schema" to mapOf("\$ref" to turboUri)),
                mapOf("url" to "https://turbo.build/schema.json", "schema" to mapOf("\$ref" to turboUri)),
                mapOf("url" to "https://turborepo.com/schema.json", "schema" to mapOf("\$ref" to turboUri)),
                mapOf("fileMatch" to listOf("biome.json", "biome.jsonc", ".biome.json", ".biome.jsonc"), "url" to biome),
                mapOf("url" to "https://biomejs.dev/schemas/2.0.1/schema.json", "schema" to mapOf("\$ref" to biome)),
                mapOf("fileMatch" to listOf("nx.json"), "url" to dir.resolve("project/node_modules/nx/schemas/nx-schema.json").toUri().toString()),
            ),
            schemas,
        )
        // A folder already unpacked for this index is used as it is.
        Files.writeString(turbo, "kept")
        // The overwritten copy shows whether this second call unpacks again.
        WebLanguageServers.jsonSchemas(bundle(web))
        assertEquals("kept", Files.readString(turbo))
    }
}
