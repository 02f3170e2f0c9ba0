/*
 * Downloads a pinned groovy-language-server jar into a per-version folder under the install root
 * and launches it with java. An ArchiveDownloader built at construction fetches the release,
 * checks it against its SHA-256 and extracts one zip entry. Its installedCheck looks for the jar
 * in the version folder, so isInstalled and install both defer to it. launchArgs uses the current
 * process's java command, or "java" if that is unknown, and returns null until the jar is present.
 */
package app.gradle

import com.altatix.languagehost.groovy.GroovyLsRelease
import com.altatix.languagehost.install.InstallProgress

import java.nio.file.Files
import java.nio.file.Path
import java.util.HexFormat

/**
 * Installs and launches `groovy-language-server`, the Groovy language server.
 *
 * The server jar is downloaded from open-vsx.org for the given release and verified against the
 * release's SHA-256 before it is used.
 */
internal class GroovyLanguage(
    private val installRoot: Path,
    private val release: GroovyLsRelease = GroovyLsRelease.fromResources(),
    private val javaCommand: () -> String = { ProcessHandle.current().info().command().orElse("java") },
) : Installable {
    override val label: String =
        "Groovy language server (groovy-language-server, groovy-guru ${release.version})"

    /** Where the server jar lives: `<root>/<release.version>/groovy-language-server-all.jar`. */
    val jarPath: Path get() = installRoot.resolve(release.version).resolve(JAR_NAME)

    /** The pinned release version. */
    val version: String get() = release.version

    // parseHex runs in this property initializer, so a malformed release.sha256 makes construction
    // throw. workDir is the install root while installDir is the version folder.
    private val installer = ArchiveDownloader(
        displayName = label,
        sourceUri = release.url(),
        serverHost = "open-vsx.org",
        checksumAlgorithm = "SHA-256",
        expectedChecksum = HexFormat.of().parseHex(release.sha256),
        workDir = installRoot,
        installDir = installRoot.resolve(release.version),
        installedCheck = { hasJar(it) },
        extractor = ZipEntryExtractor(
            entryName = "extension/bin/$JAR_NAME",
            targetName = JAR_NAME,
        ),
    )

    override val isInstalled: Boolean get() = installer.isInstalled

    override suspend fun install(progress: suspend (InstallProgress) -> Unit) {
        // When the installer already reports the jar present, no download is started.
        if (!installer.isInstalled) installer.install(progress)
    }

    // The jar is looked for only in the current version's folder, so a jar from another release
    // does not count.
    override fun launchArgs(root: Path): List<String>? =
        if (isInstalled) listOf(javaCommand(), "-jar", jarPath.toString()) else null

    companion object {
        private const val JAR_NAME: String = "groovy-language-server-all.jar"

        /**
         * The check passes only if a regular file named JAR_NAME sits directly inside the given
         * directory.
         */
        private fun hasJar(directory: Path): Boolean = Files.isRegularFile(directory.resolve(JAR_NAME))
    }
}
