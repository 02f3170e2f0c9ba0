/*
 * Tests downloading, verifying and laying out tool archives from bytes served locally, along with
 * the JDT LS installer and the pinned-release installers. Each test serves a tar.gz, a zip or a
 * plain file and builds an installer around its digest. It then checks the installed folder, the
 * progress reports and the refusal codes.
 */
package app.gradle

import com.altatix.languagehost.install.InstallProgress
import com.altatix.languagehost.install.JdtlsRelease
import com.altatix.languagehost.scip.ScipDotnetInstall
import com.altatix.languagehost.scip.ScipJavaInstall
import com.altatix.languagehost.scip.ScipRubyInstall
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ArchiveInstallTest {
    @TempDir
    lateinit var dir: Path

    /**
     * One script packed with octal mode 755 (decimal 493), so the test can check that extraction
     * keeps it executable.
     */
    private val archive = tarGz("server/run.sh" to "echo hi", mode = "755".toInt(8))

    /**
     * The digest defaults to the archive's own SHA-256. A folder counts as installed once it holds
     * server/run.sh or tool.
     */
    private fun downloader(uri: java.net.URI, version: String, digest: ByteArray = sha256(archive), extractor: PathResolver = ArchiveDeployer) =
        ArchiveDownloader(
            "test server", uri, "127.0.0.1", "SHA-256", digest, dir, dir.resolve(version),
            { Files.isRegularFile(it.resolve("server/run.sh")) || Files.isRegularFile(it.resolve("tool")) }, extractor,
        )

    @Test
    fun `a download whose digest matches installs, reports every byte, and replaces older versions`() = serving(archive) { uri ->
        val progress = mutableListOf<InstallProgress>()
        val first = downloader(uri, "1.0")
        runBlocking { first.install { progress += it } }
        assertTrue(first.isInstalled)
        assertTrue(Files.isExecutable(dir.resolve("1.0/server/run.sh")))
        // The last progress report carries the archive's size in both fields.
        assertEquals(InstallProgress(archive.size.toLong(), archive.size.toLong()), progress.last())

        // Installing 2.0 leaves only its own folder, so the 1.0 folder is removed.
        runBlocking { downloader(uri, "2.0").install {} }
        assertEquals(listOf(dir.resolve("2.0")), dir.listDirectoryEntries())
    }

    @Test
    fun `a download is refused when its digest differs or its folder holds something else`() = serving(archive) { uri ->
        assertEquals(502, refusal { downloader(uri, "1.0", digest = ByteArray(32)).install {} })
        // A digest mismatch leaves nothing behind in the install folder.
        assertEquals(emptyList(), dir.listDirectoryEntries())

        // A version folder that already holds a foreign file is refused and left as it was.
        Files.createDirectories(dir.resolve("1.0"))
        Files.writeString(dir.resolve("1.0/other"), "")
        assertEquals(409, refusal { downloader(uri, "1.0").install {} })
        assertEquals(listOf(dir.resolve("1.0/other")), dir.resolve("1.0").listDirectoryEntries())
    }

    @Test
    fun `deployers lay a single executable or one zip entry`() {
        val binary = "#!/bin/sh".toByteArray()
        // BinaryDeployer installs the downloaded bytes as one executable file named tool.
        serving(binary) { uri -> runBlocking { downloader(uri, "b", sha256(binary), BinaryDeployer("tool")).install {} } }
        assertTrue(Files.isExecutable(dir.resolve("b/tool")))

        val zipped = zip("a/other" to "x", "bin/tool.jar" to "jar")
        // ZipEntryExtractor keeps only the named entry, written as tool; the other entries are
        // dropped.
        serving(zipped) { uri -> runBlocking { downloader(uri, "z", sha256(zipped), ZipEntryExtractor("bin/tool.jar", "tool")).install {} } }
        assertEquals(listOf(dir.resolve("z/tool")), dir.resolve("z").listDirectoryEntries())
        assertEquals("jar", Files.readString(dir.resolve("z/tool")))
    }

    @Test
    fun `JDT LS installs from its release and launches the launcher jar`() {
        val tarball = tarGz("plugins/org.eclipse.equinox.launcher_1.7.0.v2026.jar" to "jar", "config_linux/config.ini" to "")
        serving(tarball) { uri ->
            val hex = sha256(tarball).joinToString("") { "%02x".format(it) }
            // The release names its digest as lowercase hex, two digits per byte, which makes 64
            // characters for SHA-256.
            val installer = JdtlsInstaller(dir, JdtlsRelease("1.0.0", "1", hex, uri), { "java" }, "Linux", "amd64")
            runBlocking { installer.install {} }
            assertTrue(installer.isInstalled)
            val args = installer.launchArgs(dir.resolve("ws"))!!
            val home = dir.resolve("1.0.0")
            // The launch args start with the provided java command and point the shared
            // configuration at the Linux config folder. They run the launcher jar after -jar and
            // end with -data set to the workspace's jdtls folder.
            assertEquals("java", args.first())
            assertTrue("-Dosgi.sharedConfiguration.area=${home.resolve("config_linux")}" in args)
            assertEquals(home.resolve("plugins/org.eclipse.equinox.launcher_1.7.0.v2026.jar").toString(), args[args.indexOf("-jar") + 1])
            assertEquals(listOf("-data", dir.resolve("ws/jdtls").toString()), args.takeLast(2))
        }
    }

    @Test
    fun `pinned downloads load their releases, and a platform without a build is refused`() {
        val labels = listOf(
            JdtlsInstaller(dir), GroovyLanguage(dir), ScipJavaInstall(dir), ScipDotnetInstall(dir),
            ScipClangTool(dir), ScipRubyInstall(dir), PostgresLanguageServer(dir),
        ).map { it.label }
        // Every pinned installer's label shows a version with at least two numeric parts.
        assertTrue(labels.all { Regex("""\d+\.\d+""").containsMatchIn(it) }, labels.toString())
        assertEquals("0.16.0", TailwindSupport.server(dir).release.version)

        for (installer in listOf(
            ScipRubyInstall(dir, os = "Windows 11", arch = "amd64"),
            ScipClangTool(dir, osName = "Linux", arch = "aarch64"),
            PostgresLanguageServer(dir, osName = "Windows 11", osArch = "amd64"),
        )) {
            // On an OS and arch with no build, each installer reports not installed and refuses to
            // install.
            assertFalse(installer.isInstalled)
            assertEquals(409, refusal { installer.install {} })
        }
    }
}
