/*
 * Tests for the code that finds tools, packages, SDKs and leftover processes on the local machine,
 * each run against files laid out in a temporary folder. The file and executable helpers create
 * plain and runnable files there. Cases cover ExecutableFinder's search order and PATH parsing,
 * skipping a rustup proxy, nearest node_modules lookup, R and Julia package detection, Android
 * platform choice, and Homebrew keg detection. Further cases cover ending leftover servers,
 * reading build dates from an IDE jar, and turning Gradle failure output into one sentence.
 */
package app.gradle

import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class LocatorsTest {
    @TempDir
    lateinit var dir: Path

    private fun file(path: String, text: String = "") = dir.file(path, text)

    private fun executable(path: String) = dir.executable(path)

    @Test
    fun `executables are found in the extra folders first, then in PATH order`() {
        // Both a and b hold a runnable tool. The plain file in a is not executable, so the lookup
        // for plain must fall through to b.
        executable("a/tool")
        executable("b/tool")
        executable("c/tool")
        file("a/plain")
        executable("b/plain")
        val finder = ExecutableFinder(listOf(dir.resolve("a"), dir.resolve("b")))
        assertEquals(dir.resolve("a/tool"), finder.findExecutable("tool"))
        assertEquals(dir.resolve("b/plain"), finder.findExecutable("plain"))
        // An explicit folder list replaces the constructor's folders for this lookup.
        assertEquals(dir.resolve("c/tool"), finder.findExecutable(arrayOf("tool"), listOf(dir.resolve("c"))))
        // The PATH value repeats b, quotes a and has an empty entry. The first three results are
        // b, the unquoted a and the home's .cargo/bin, so neither the empty entry nor the repeated
        // b comes before it.
        val dirs = ExecutableFinder.pathDirs(mapOf("PATH" to "${dir.resolve("b")}:\"${dir.resolve("a")}\"::${dir.resolve("b")}"), dir)
        assertEquals(listOf(dir.resolve("b"), dir.resolve("a"), dir.resolve(".cargo/bin")), dirs.take(3))
    }

    @Test
    fun `rust-analyzer skips a rustup proxy on the PATH for a toolchain's`() {
        val rustup = executable("bin/rustup")
        // The rust-analyzer on the PATH is a symlink to rustup, which makes it a proxy to pass
        // over.
        Files.createSymbolicLink(dir.resolve("bin/rust-analyzer"), rustup)
        executable("rustup/toolchains/nightly/bin/rust-analyzer")
        // Two toolchains are installed, and the stable one is expected over nightly.
        val stable = executable("rustup/toolchains/stable-x86_64/bin/rust-analyzer")
        val finder = ExecutableFinder(listOf(dir.resolve("bin")))
        assertEquals(stable, RustAnalyzerLocator.findRustAnalyzer(finder, dir, mapOf("RUSTUP_HOME" to dir.resolve("rustup").toString())))
        val real = executable("other/rust-analyzer")
        // A real binary on the given folders is returned as found, with no RUSTUP_HOME set.
        assertEquals(real, RustAnalyzerLocator.findRustAnalyzer(ExecutableFinder(listOf(dir.resolve("other"))), dir, emptyMap()))
    }

    @Test
    fun `node modules resolve from the nearest folder up`() {
        file("node_modules/pkg/package.json")
        file("app/node_modules/pkg/package.json")
        // From app/src the search reaches app first, so app's copy wins; from lib it reaches the
        // top-level node_modules.
        assertEquals(dir.resolve("app/node_modules/pkg"), NodeModuleLocator.findUpwards(dir.resolve("app/src"), "pkg"))
        assertEquals(dir.resolve("node_modules/pkg"), NodeModuleLocator.findUpwards(dir.resolve("lib"), "pkg"))
        // No package named other exists anywhere, so hasPackage is false.
        assertFalse(NodeModuleLocator.hasPackage(dir, "other"))
    }

    @Test
    fun `R and Julia packages are found by their files`() {
        file("user-lib/lintr/DESCRIPTION")
        // This copy lives under the home's R library tree rather than R_LIBS_USER, so both places
        // are searched.
        file("home/R/x86_64/4.4/languageserver/DESCRIPTION")
        // A folder without a DESCRIPTION file does not count as an installed package.
        file("user-lib/bare/README")
        val discovery = EnvironmentDiscovery(dir.resolve("home"), mapOf("R_LIBS_USER" to dir.resolve("user-lib").toString()))
        assertTrue(discovery.hasRPackage("lintr"))
        assertTrue(discovery.hasRPackage("languageserver"))
        assertFalse(discovery.hasRPackage("bare"))

        // Dependencies match by whole key: LanguageServerX does not count as LanguageServer.
        file("home/.julia/environments/languageserver/Project.toml", "[deps]\nLanguageServerX = \"1\"\nSymbolServer = \"2\"\n")
        assertTrue(discovery.hasJuliaPackage("SymbolServer"))
        assertFalse(discovery.hasJuliaPackage("LanguageServer"))
        // The depot path starts with an empty entry, and the depot after it must still be
        // searched.
        val depot = EnvironmentDiscovery(dir.resolve("home"), mapOf("JULIA_DEPOT_PATH" to ":${dir.resolve("depot")}"))
        file("depot/environments/languageserver/Project.toml", "LanguageServer=\"1\"")
        assertTrue(depot.hasJuliaPackage("LanguageServer"))
    }

    @Test
    fun `the Android SDK comes from local properties before ANDROID_HOME, at its highest platform`() {
        // In b, android-35 is expected over android-Baklava, which carries no API number.
        for (platform in listOf("a/platforms/android-33", "b/platforms/android-34", "b/platforms/android-35", "b/platforms/android-Baklava")) {
            file("$platform/android.jar")
        }
        val locator = AndroidSdkLocator(mapOf("ANDROID_HOME" to dir.resolve("b").toString()), dir.resolve("home"))
        assertEquals(dir.resolve("b/platforms/android-35/android.jar"), locator.findLatestPlatform(dir.resolve("project")))
        // Once local.properties names sdk.dir, it wins over ANDROID_HOME even though b holds newer
        // platforms.
        file("project/local.properties", "sdk.dir=${dir.resolve("a")}\n")
        assertEquals(dir.resolve("a/platforms/android-33/android.jar"), locator.findLatestPlatform(dir.resolve("project")))
        // With no environment, no local.properties and nothing under home, the result is null.
        assertNull(AndroidSdkLocator(emptyMap(), dir.resolve("home")).findLatestPlatform(dir.resolve("none")))
    }

    @Test
    fun `a Homebrew install is known by its Cellar keg`() {
        val keg = executable("opt/homebrew/Cellar/postgrestools/0.1/bin/postgrestools")
        Files.createDirectories(dir.resolve("opt/homebrew/bin"))
        // The link into the postgrestools keg counts. A file under Cellar/other reached directly
        // does not count. A missing path gives false rather than an error.
        val link = Files.createSymbolicLink(dir.resolve("opt/homebrew/bin/postgrestools"), keg)
        assertTrue(PostgresLanguageServer.isHomebrewInstall(link))
        assertFalse(PostgresLanguageServer.isHomebrewInstall(executable("opt/homebrew/Cellar/other/1/bin/postgrestools")))
        assertFalse(PostgresLanguageServer.isHomebrewInstall(dir.resolve("missing")))
    }

    @Test
    fun `a server left from before with the same system path is ended`() {
        val arg = "--system-path=${dir.resolve("system")}"
        // A long-running shell loop whose command line carries the same --system-path argument.
        val child = ProcessBuilder("sh", "-c", "while :; do sleep 1; done", "sh", arg).start()
        try {
            // findSystemPathArg returns the whole --system-path option from the argument list.
            assertEquals(arg, LanguageHostProcesses.findSystemPathArg(listOf("-Xmx1g", arg)))
            // The one matching process is ended; after it exits, a second call finds none.
            assertEquals(1, LanguageHostProcesses.killStaleServers(arg))
            assertTrue(child.waitFor(5, TimeUnit.SECONDS))
            assertEquals(0, LanguageHostProcesses.killStaleServers(arg))
        } finally {
            // Runs in finally so the loop is killed even when an assertion fails.
            child.destroyForcibly()
        }
    }

    /**
     * Builds an install folder whose lib/app.jar holds an application-info entry with an eap flag
     * and a build stamp, and returns its bin/ide executable.
     */
    private fun ide(name: String, eap: Boolean): Path {
        val jar = dir.resolve("$name/lib/app.jar")
        Files.createDirectories(jar.parent)
        ZipOutputStream(Files.newOutputStream(jar)).use { zip ->
            zip.putNextEntry(ZipEntry("idea/IdeaApplicationInfo.xml"))
            zip.write("""<component><version major="2026" eap="$eap"/><build number="1" date="202612010930"/></component>""".toByteArray())
        }
        return executable("$name/bin/ide")
    }

    @Test
    fun `an EAP build expires a set time after its build date, and expiry messages are recognised`() {
        // maxAgeDays is added to the build stamp in the jar, read as UTC, to give the expiry
        // instant.
        val reader = IdeBuildReader("app.jar", maxAgeDays = 30)
        assertEquals(Instant.parse("2026-12-31T09:30:00Z"), reader.getBuildDate(ide("eap", eap = true)))
        // A release build yields null.
        assertNull(reader.getBuildDate(ide("release", eap = false)))
        assertNull(DefaultBuildInfo.getBuildDate(ide("eap", eap = true)))
        // The expiry text is matched on a later line and regardless of case; a plain
        // license-expired line does not count.
        assertTrue(DefaultBuildInfo.isExpiredBuildMessage("Starting\nThis Build has EXPIRED."))
        assertFalse(reader.isExpiredBuildMessage("build failed\nlicense expired"))
    }

    @Test
    fun `Gradle's failures become one sentence to act on`() {
        // Wraps a reason in Gradle's usual output: a task line, the What went wrong header, and a
        // Try section after it.
        fun failure(reason: String) = BuildErrorTranslator.describeSyncFailure("> Task :help\n* What went wrong:\n$reason\n* Try:\n> Run with --info")
        assertTrue(failure("SDK location not found. Define a valid SDK location with sdk.dir in local.properties").startsWith("Gradle cannot find the Android SDK"))
        assertTrue(failure("Could not read local.properties").startsWith("The build needs a local.properties file"))
        assertTrue(failure("Unsupported class file major version 69").startsWith("Gradle cannot run this build on the chosen JDK"))
        assertTrue(failure("Could not resolve com.android.tools.build:gradle:9.0.0.").startsWith("Some of the build's plugins or libraries"))
        // Text with no What went wrong section is still classified from the whole message.
        assertTrue(BuildErrorTranslator.describeSyncFailure("Could not GET https://repo/x").startsWith("Some of the build's plugins"))
        // Unrecognised reasons get the generic configure message.
        assertEquals("Gradle could not configure the build: run Sync in the Gradle panel to see why.", failure("Plugin [id: 'x'] was not found"))
        // Leading spaces before the header are allowed, and only the lines up to * Try: are kept.
        assertEquals("A\nB", BuildErrorTranslator.extractWhatWentWrong("  * What went wrong:\nA\nB\n* Try:\nC"))
    }
}
