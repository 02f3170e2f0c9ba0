package app.gradle

import com.altatix.languagehost.install.InstallProgress
import com.altatix.languagehost.sql.PostgresLsRelease
import java.nio.file.Files
import java.nio.file.Path
import java.util.HexFormat

/**
 * The PostgreSQL language server (postgres-language-server), downloaded from the pinned GitHub
 * release for this computer and checked against its SHA-256 digest.
 */
class PostgresLanguageServer(
    private val installDir: Path,
    private val release: PostgresLsRelease = PostgresLsRelease.loadRelease(),
    osName: String = System.getProperty("os.name").orEmpty(),
    osArch: String = System.getProperty("os.arch").orEmpty(),
) : Installable {

    /**
     * Null when this OS and architecture have no release build; install then stays null and
     * isInstalled reports false.
     */
    private val releaseKey: String? = PostgresLsRelease.targetTriple(osName, osArch)

    /**
     * Built once at construction. getValue throws if the release has a URL key but no SHA-256
     * entry for it.
     */
    private val install: ArchiveDownloader? = releaseKey?.let { key ->
        ArchiveDownloader(
            displayName = label,
            sourceUri = release.url(key),
            serverHost = "github.com",
            checksumAlgorithm = "SHA-256",
            expectedChecksum = HexFormat.of().parseHex(release.sha256.getValue(key)),
            workDir = installDir,
            installDir = installDir.resolve(release.version),
            installedCheck = ::isExecutableIn,
            extractor = BinaryDeployer(BINARY_NAME),
        )
    }

    /** Where the pinned binary lives. */
    val binaryPath: Path get() = installDir.resolve(release.version).resolve(BINARY_NAME)

    override val label: String get() = "SQL language server (postgres-language-server ${release.version})"

    /** The pinned release version. */
    val version: String get() = release.version

    override val isInstalled: Boolean get() = install?.isInstalled ?: false

    override suspend fun install(onProgress: suspend (InstallProgress) -> Unit) {
        // Throws 409 so callers learn why nothing can be installed, rather than the call silently
        // doing nothing.
        val current = install
            ?: throw ToolException(409, "postgres-language-server has no build the app installs for this computer: it runs on macOS and Linux.")
        // Skips the download when the versioned binary is already executable.
        if (!current.isInstalled) {
            current.install(progress = onProgress)
        }
    }

    /** `<binary> lsp-proxy` once installed, otherwise null. */
    override fun launchArgs(projectRoot: Path): List<String>? =
        if (isInstalled) listOf(binaryPath.toString(), "lsp-proxy") else null

    private fun isExecutableIn(dir: Path): Boolean =
        Files.isExecutable(dir.resolve(BINARY_NAME))

    companion object {
        /** The binary name inside the release archive. */
        private const val BINARY_NAME = "postgres-language-server"

        /**
         * True when the real path of [executable] lies in a Homebrew Cellar keg of
         * postgres-language-server or postgrestools.
         */
        fun isHomebrewInstall(executable: Path): Boolean {
            // A missing or unresolvable path counts as not a Homebrew install.
            val realPath = runCatching { executable.toRealPath() }.getOrNull() ?: return false
            // Path elements are compared in adjacent pairs, so Cellar must be directly followed by
            // the keg name; e.g. /opt/homebrew/Cellar/postgrestools/0.1/bin matches.
            return realPath.map { it.toString() }
                .windowed(2)
                .any { it == listOf("Cellar", "postgres-language-server") || it == listOf("Cellar", "postgrestools") }
        }
    }
}
