/*
 * Each installer is checked in the same steps. It must refuse with 409 when its installing program
 * can't be found, and with 502 when that program runs but leaves no tool behind. It must succeed
 * once a stub script in the test's bin folder creates the expected file, after which launchArgs
 * names that file. The npm case is the exception: it uses the npm and node already on the machine.
 */
package app.gradle

import com.altatix.languagehost.install.NpmLockedInstall
import com.altatix.languagehost.scip.ScipDotnetInstall
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ToolInstallTest {
    @TempDir
    lateinit var dir: Path

    private val bin get() = dir.resolve("bin")
    /**
     * The folders are searched in list order, so a stub written to bin is found before any system
     * program with the same name.
     */
    private val finder get() = ExecutableFinder(listOf(bin, Path.of("/usr/bin"), Path.of("/bin")))

    @Test
    fun `an npm lock installs with npm ci and launches its entry under node`() {
        // No finder is passed here, so this install must find a real npm on the machine.
        val install = NpmLockedInstall("tiny", dir.resolve("home"), "tiny", "is-number/index.js", listOf("--stdio"))
        runBlocking { install.install {} }
        assertTrue(install.isInstalled)
        assertTrue(install.installDir.startsWith(dir.resolve("home")))
        val node = ExecutableFinder().findExecutable("node").toString()
        assertEquals(listOf(node, install.modulesDir.resolve("is-number/index.js").toString(), "--stdio"), install.launchArgs(dir))

        // This finder sees only bin, and bin holds no npm in this test, so the install must refuse
        // with 409.
        val noNpm = NpmLockedInstall("tiny", dir.resolve("other"), "tiny", "is-number/index.js", emptyList(), ExecutableFinder(listOf(bin)))
        assertEquals(409, refusal { noNpm.install {} })
    }

    @Test
    fun `go install builds the binary into the version folder`() {
        val go = GoToolInstaller("tool", dir.resolve("tools"), "example.com/tool", "v1", "tool", finder)
        assertEquals(409, refusal { go.install {} })

        // This stub exits 0 but builds nothing, so the missing binary gives 502 instead of 409.
        script(bin, "go", "exit 0")
        assertEquals(502, refusal { go.install {} })

        // The stub writes the tool only if its first two arguments are "install
        // example.com/tool@v1", and it writes into $GOBIN. The escaped dollars keep Kotlin from
        // filling them in, so the shell sees them.
        script(bin, "go", "[ \"\$1 \$2\" = 'install example.com/tool@v1' ] && printf '#!/bin/sh' > \"\$GOBIN/tool\" && chmod +x \"\$GOBIN/tool\"")
        runBlocking { go.install {} }
        // The stub writes to $GOBIN, and the tool is expected at tools/v1/tool, so the install
        // must point GOBIN at the version folder.
        assertEquals(listOf(dir.resolve("tools/v1/tool").toString()), go.launchArgs(dir))
    }

    @Test
    fun `dotnet installs scip-dotnet from the package already downloaded`() {
        val dotnet = ScipDotnetInstall(dir.resolve("tools"), executables = finder)
        assertEquals(409, refusal { dotnet.install {} })

        // The package only has to exist under tools/<version>/source; it can be empty because the
        // stub never reads it.
        val source = dir.resolve("tools/${dotnet.getVersion()}/source")
        Files.createDirectories(source)
        Files.writeString(source.resolve("scip-dotnet.${dotnet.getVersion()}.nupkg"), "")
        script(bin, "dotnet", "exit 0")
        assertEquals(502, refusal { dotnet.install {} })

        // The stub treats its fourth argument as the folder to install into.
        script(bin, "dotnet", "mkdir -p \"\$4\" && printf '#!/bin/sh' > \"\$4/scip-dotnet\" && chmod +x \"\$4/scip-dotnet\"")
        runBlocking { dotnet.install {} }
        assertEquals(listOf(dotnet.toolPath().toString()), dotnet.launchArgs(dir))
    }

    @Test
    fun `a command install runs the installing command and finds the tool after`() {
        val tool = dir.resolve("out/tool")
        // The locator returns the tool only once the file exists, so its result tells whether the
        // installing command actually produced it.
        val language = CommandLanguage("tool", "installer", listOf(tool.toString()), "Installer", { tool.takeIf(Files::exists) }, finder)
        assertEquals(409, refusal { language.install {} })

        script(bin, "installer", "exit 0")
        assertEquals(502, refusal { language.install {} })

        // The stub creates the file named by its first argument, which is the tool path given in
        // the command's arguments.
        script(bin, "installer", "mkdir -p \"\$(dirname \"\$1\")\" && touch \"\$1\"")
        runBlocking { language.install {} }
        assertEquals(listOf(tool.toString()), language.launchArgs(dir))
    }
}
