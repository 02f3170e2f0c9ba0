package com.altatix.languagehost.scip

import app.gradle.ArchiveDownloader
import app.gradle.BinaryDeployer
import app.gradle.Installable
import app.gradle.ToolException
import com.altatix.languagehost.install.InstallProgress
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.HexFormat
import java.util.Properties

/**
 * The `scip-ruby` indexer: one native binary that analyzes a Ruby project and writes its index.
 * Platforms the indexer publishes are macOS/arm64 and Linux/x86_64; anywhere else the install is
 * refused.
 */
class ScipRubyInstall(
  private val home: Path,
  private val release: Properties = loadBundledProperties(),
  os: String = System.getProperty("os.name") ?: "",
  arch: String = System.getProperty("os.arch") ?: "",
) : Installable {

  /** The release asset for this OS/arch, or null if the indexer does not publish it there. */
  private val assetName: String? = resolveAssetName(os, arch)

  /**
   * This must stay below assetName because initializers run in order. Null means this platform
   * gets no download. The digest is read under the asset name, for example the key
   * scip-ruby-x86_64-linux.
   */
  private val install: ArchiveDownloader? = assetName?.let { asset ->
    ArchiveDownloader(
      displayName = label,
      sourceUri = URI(
        "https://github.com/sourcegraph/scip-ruby/releases/download/scip-ruby-v${version}/$asset",
      ),
      serverHost = "github.com",
      checksumAlgorithm = "SHA-256",
      expectedChecksum = HexFormat.of().parseHex(release.getProperty(asset)),
      workDir = home,
      installDir = home.resolve(version),
      installedCheck = ::isScipRubyExecutable,
      extractor = BinaryDeployer("scip-ruby"),
    )
  }

  val version: String get() = release.getProperty("version")

  val binaryPath: Path get() = home.resolve(version).resolve("scip-ruby")

  override val label: String get() = "Ruby compiler index (scip-ruby $version)"

  /**
   * On an unsupported platform this reports false instead of throwing.
   */
  override val isInstalled: Boolean get() = install?.isInstalled ?: false

  override suspend fun install(onProgress: suspend (InstallProgress) -> Unit) {
    // An unsupported platform is refused only when an install is attempted, not at construction.
    val download = install ?: throw ToolException(
      409,
      "scip-ruby has no build for this computer: it runs on macOS with Apple silicon and on Linux (x86-64).",
    )
    if (!download.isInstalled) {
      download.install(onProgress)
    }
  }

  override fun launchArgs(path: Path): List<String>? =
    if (isInstalled) listOf(binaryPath.toString()) else null

  /**
   * The indexer's own flags: analyze the current directory into [indexFile], tagging the emitted
   * documents with the gem metadata `project@0`.
   */
  fun getIndexCommand(indexFile: Path): List<String>? =
    launchArgs(indexFile)?.plus(
      listOf(".", "--index-file", indexFile.toString(), "--gem-metadata", "project@0"),
    )

  companion object {
    /** Whether [path] holds an executable `scip-ruby`. */
    private fun isScipRubyExecutable(path: Path): Boolean =
      Files.isExecutable(path.resolve("scip-ruby"))

    /** The release asset for this platform: Apple silicon macOS or x86_64 Linux, else null. */
    fun resolveAssetName(os: String, arch: String): String? {
      // Locale.ROOT keeps lowercasing independent of the default locale; for example, "Mac OS X"
      // becomes "mac os x".
      val normalized = os.lowercase(java.util.Locale.ROOT)
      val isArm = arch.contains("aarch64") || arch.contains("arm64")
      // Only these two exact names count as x86-64, while arm names match by substring.
      val isX86 = arch == "amd64" || arch == "x86_64"
      return when {
        normalized.contains("mac") && isArm -> "scip-ruby-arm64-darwin"
        normalized.contains("linux") && isX86 -> "scip-ruby-x86_64-linux"
        else -> null
      }
    }

    // The file must name the version and one SHA-256 hex digest for each supported asset name.
    fun loadBundledProperties(): Properties {
      val props = Properties()
      checkNotNull(ScipRubyInstall::class.java.getResourceAsStream("scip-ruby-release.properties")?.use(props::load)) {
        "This build names no scip-ruby release: scip-ruby-release.properties is missing."
      }
      return props
    }
  }
}
