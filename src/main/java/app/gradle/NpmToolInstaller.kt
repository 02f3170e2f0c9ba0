package app.gradle

import com.altatix.languagehost.install.InstallProgress
import com.altatix.languagehost.install.NpmRelease
import java.nio.file.Files
import java.nio.file.Path

/**
 * Installer for a tool shipped as an npm package tarball from `registry.npmjs.org`, verified by its
 * SHA-512 digest and unpacked under `<version>/package/`.
 *
 * It runs on the bundled Node: the launch command is the node executable, then the package's JS
 * entry file ([rootPath]), then the extra arguments in [command].
 */
class NpmToolInstaller(
    override val label: String,
    private val toolsRoot: Path,
    val release: NpmRelease,
    /** The JS entry file, relative to the unpacked `package` directory. */
    private val packageName: String,
    /** Arguments appended after the JS entry file. */
    private val command: List<String>,
    /** Resolves the bundled Node executable, or null when this platform has none. */
    private val binaryLocator: () -> Path?,
    private val store: ArchiveDownloader = ArchiveDownloader(
        displayName = label,
        sourceUri = release.url,
        serverHost = "registry.npmjs.org",
        checksumAlgorithm = "SHA-512",
        expectedChecksum = release.sha512,
        workDir = toolsRoot,
        installDir = toolsRoot.resolve(release.version),
        // Complete once the entry file exists inside the unpacked package.
        installedCheck = { Files.isRegularFile(it.resolve("package").resolve(packageName)) },
    ),
) : ProjectLayout {

    /** Run requires only the bundled node. */
    override val moduleNames: List<String> = listOf("node")

    /** The JS entry file inside the unpacked `package` directory. */
    override val rootPath: Path get() = store.installDir.resolve("package").resolve(packageName)

    // Delegated to the store, which counts the install as done once the entry file exists under
    // package/.
    override val isInstalled: Boolean get() = store.isInstalled

    override suspend fun install(onProgress: suspend (InstallProgress) -> Unit) {
        // Skips the download when the entry file is already in place.
        if (isInstalled) return
        store.install(onProgress)
    }

    /** Run via bundled node: the node executable, the absolute JS entry, then [command]. */
    override fun launchArgs(projectRoot: Path): List<String>? {
        if (!isInstalled) return null
        // An installed package still cannot run without the bundled Node, so a platform without
        // one yields null.
        val node = binaryLocator() ?: return null
        // The command does not depend on projectRoot; the entry file always comes from this
        // install.
        return listOf(node.toString(), rootPath.toString()) + command
    }
}
