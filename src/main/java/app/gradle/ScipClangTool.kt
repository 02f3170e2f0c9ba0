package app.gradle

import com.altatix.languagehost.install.InstallProgress
import com.altatix.languagehost.scip.ScipClangRelease
import java.nio.file.Files
import java.nio.file.Path
import java.util.HexFormat

/**
 * Installs and runs the scip-clang indexer binary.
 */
class ScipClangTool(
    private val installDir: Path,
    private val release: ScipClangRelease = ScipClangRelease.loadRelease(),
    osName: String = System.getProperty("os.name").orEmpty(),
    arch: String = System.getProperty("os.arch").orEmpty(),
) : Installable {
    /** The binary of the current install, whether or not it is there yet. */
    val binaryPath: Path get() = installDir.resolve(release.version).resolve("scip-clang")

    val releaseVersion: String get() = release.version

    override val label: String get() = "C and C++ compiler index (scip-clang ${release.version})"

    /**
     * False when no build matches this OS and architecture, because installer is then null.
     */
    override val isInstalled: Boolean get() = installer?.isInstalled ?: false

    override suspend fun install(onProgress: suspend (InstallProgress) -> Unit) {
        val current = installer
            ?: throw ToolException(
                409,
                "scip-clang has no build for this computer: it runs on macOS with Apple silicon and on Linux (x86-64).",
            )
        // An existing install is kept as is, and onProgress is not called.
        if (current.isInstalled) return
        current.install(onProgress)
    }

    /** The command that runs the installed binary, or null when it isn't installed. */
    override fun launchArgs(path: Path): List<String>? =
        if (isInstalled) listOf(binaryPath.toString()) else null

    /**
     * The indexing command for the compilation database, or null when the binary is missing.
     */
    fun indexArgs(compdbPath: Path, indexOutputPath: Path): List<String>? = launchArgs(indexOutputPath)?.plus(
        listOf(
            "--compdb-path=$compdbPath",
            "--index-output-path=$indexOutputPath",
            "--no-progress-report",
        ),
    )

    /**
     * The picked asset selects both the download URL and the sha256 entry. getValue throws when
     * sha256 has no entry for it.
     */
    private val asset: String? = ScipClangRelease.pickAsset(osName, arch)

    /**
     * This must stay below asset, because properties initialize in order and an earlier
     * placement would read it as null. installDir is per release version, so a new release
     * installs into a separate folder.
     */
    private val installer: ArchiveDownloader? = asset?.let {
        ArchiveDownloader(
            displayName = label,
            sourceUri = release.url(it),
            serverHost = "github.com",
            checksumAlgorithm = "SHA-256",
            expectedChecksum = HexFormat.of().parseHex(release.sha256.getValue(it)),
            workDir = installDir,
            installDir = installDir.resolve(release.version),
            installedCheck = ::isBinaryExecutable,
            extractor = BinaryDeployer("scip-clang"),
        )
    }

    /**
     * The archive is valid only when an executable scip-clang sits at the top of the extracted
     * folder.
     */
    private fun isBinaryExecutable(extracted: Path): Boolean =
        Files.isExecutable(extracted.resolve("scip-clang"))
}
