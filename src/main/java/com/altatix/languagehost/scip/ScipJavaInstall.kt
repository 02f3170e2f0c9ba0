package com.altatix.languagehost.scip

import app.gradle.ArchiveDownloader
import app.gradle.BinaryDeployer
import app.gradle.Installable
import com.altatix.languagehost.install.InstallProgress
import java.nio.file.Files
import java.nio.file.Path
import java.util.HexFormat

/**
 * The `scip-java` indexer: one binary that compiles a Java or Kotlin project and writes its
 * compiler index. This installs the pinned release and builds the indexer's command lines.
 */
class ScipJavaInstall(
  private val home: Path,
  private val release: ScipJavaRelease = ScipJavaRelease.loadBundled(),
) : Installable {

  /** Each release is extracted into its own version directory under [home]. */
  private val install = ArchiveDownloader(
    displayName = label,
    sourceUri = release.url,
    serverHost = "github.com",
    checksumAlgorithm = "SHA-256",
    expectedChecksum = HexFormat.of().parseHex(release.sha256),
    workDir = home,
    installDir = home.resolve(release.version),
    installedCheck = ::isScipJavaExecutable,
    extractor = BinaryDeployer("scip-java"),
  )

  val binaryPath: Path get() = home.resolve(release.version).resolve("scip-java")

  val version: String get() = release.version

  override val label: String get() = "Java and Kotlin compiler index (scip-java ${release.version})"

  override val isInstalled: Boolean get() = install.isInstalled

  override suspend fun install(onProgress: suspend (InstallProgress) -> Unit) {
    // An existing install is reused, so nothing is downloaded again.
    if (!install.isInstalled) {
      install.install(onProgress)
    }
  }

  override fun launchArgs(path: Path): List<String>? =
    if (isInstalled) listOf(binaryPath.toString(), "index") else null

  /**
   * The indexer's command: writes the index to [output] and runs the project's Gradle build with
   * the bundled init script, which is copied into [targetroot] together with the build's scratch
   * directories.
   */
  fun indexCommand(output: Path, targetroot: Path): List<String>? {
    // Returns null before anything is written to disk when scip-java is not installed.
    val launch = launchArgs(targetroot) ?: return null
    // Files.copy does not create parent directories, so targetroot must exist before the script is
    // written.
    Files.createDirectories(targetroot)
    val initScript = targetroot.resolve("scip-java-elsewhere.gradle")
    ScipJavaInstall::class.java.getResourceAsStream("scip-java-elsewhere.gradle").use { stream ->
      checkNotNull(stream) { "This build has no scip-java-elsewhere.gradle." }
      // Without REPLACE_EXISTING this throws FileAlreadyExistsException if the script is already
      // there, so each targetroot serves only one command.
      Files.copy(stream, initScript)
    }
    // Everything after "--" goes to the Gradle build, whose outputs and project cache also land
    // under targetroot; for example, /tmp/t gives /tmp/t/build and /tmp/t/gradle.
    return launch + listOf(
      "--output", output.toString(),
      "--targetroot", targetroot.resolve("targetroot").toString(),
      "--",
      "--init-script", initScript.toString(),
      "-Dems.buildroot=" + targetroot.resolve("build"),
      "--project-cache-dir", targetroot.resolve("gradle").toString(),
      "--no-daemon",
      "clean",
      "scipPrintDependencies",
      "scipCompileAll",
    )
  }

  companion object {
    /** Whether [path] holds an executable `scip-java`. */
    private fun isScipJavaExecutable(path: Path): Boolean =
      Files.isExecutable(path.resolve("scip-java"))
  }
}
