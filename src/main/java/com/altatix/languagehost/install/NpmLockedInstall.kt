package com.altatix.languagehost.install

import com.altatix.process.ProcessSpec
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Comparator
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import app.gradle.DefaultProcessOptions
import app.gradle.ExecutableFinder
import app.gradle.ProcessRunner
import app.gradle.ProjectLayout
import app.gradle.ToolException

/**
 * Installs a Node language host from the `package.json` and `package-lock.json` bundled under
 * `npm/<lock>`, running `npm ci` into a directory keyed by that lock file.
 *
 * Installs are staged in a temporary directory and moved into place only once the server's
 * entry point exists in it.
 */
class NpmLockedInstall(
  override val label: String,
  private val home: Path,
  /** The resource directory under `npm/` that holds the package files. */
  private val lock: String,
  /** The server's entry point, relative to `node_modules`. */
  private val entry: String,
  /** Arguments that start the server, after `node <entry>`. */
  private val args: List<String>,
  private val executables: ExecutableFinder = ExecutableFinder(),
  private val processes: ProcessRunner = DefaultProcessOptions(),
) : ProjectLayout {

  /** The bundled package files. Read once, and only when first used. */
  private val packageJson: ByteArray by lazy { resource("package.json") }
  private val packageLock: ByteArray by lazy { resource("package-lock.json") }

  override val moduleNames: List<String> = listOf("node", "npm")

  /** `node_modules/<entry>` decides whether an install happened. */
  override val rootPath: Path get() = modulesDir.resolve(entry)

  /** `node_modules` lives under the directory keyed by [packageLock]. */
  val modulesDir: Path get() = installDir.resolve("node_modules")

  /** Keyed by the first 16 hex digits of the lock file's SHA-256. */
  val installDir: Path by lazy {
    // 32 digest bytes give 64 hex digits; the first 16 keep 64 bits, so a changed lock file
    // installs into a new directory.
    val digest = MessageDigest.getInstance("SHA-256")
      .digest(packageLock)
      .joinToString("") { "%02x".format(it) }
    home.resolve(digest.take(16))
  }

  override val isInstalled: Boolean get() = Files.isRegularFile(rootPath)

  /**
   * Installs this release's locked tree. A no-op once it is installed.
   */
  override suspend fun install(onProgress: suspend (InstallProgress) -> Unit) {
    // Only the entry file counts; a directory without it is installed again.
    if (isInstalled) return
    val npm = executables.findExecutable("npm") ?: throw ToolException(
      409,
      "npm is not on this machine, so the $label cannot be installed. " +
        "Install Node.js first.",
    )

    onProgress(InstallProgress(0, null))

    val stage = runInterruptible(Dispatchers.IO) { stageInstall() }
    try {
      // `--ignore-scripts` keeps package install scripts from running; `PATH` is limited to the
      // finder's search path, and npm gets ten minutes.
      val result = processes.run(
        ProcessSpec(
          listOf(npm.toString(), "ci", "--ignore-scripts", "--no-audit", "--no-fund", "--loglevel=error"),
          stage,
          mapOf("PATH" to executables.pathListString()),
        ),
        10.minutes,
      )
      if (!result.ok) {
        // The detail goes to standard error, falling back to standard output when npm wrote no
        // errors; the caller gets only the general message.
        System.err.println(
          "Language host: npm ci for the $label ended with ${result.exitCode}: " +
            result.errors.ifBlank { result.output },
        )
        throw ToolException(
          502,
          "The $label could not be installed: npm did not finish. " +
            "Check this machine can reach registry.npmjs.org, then try again.",
        )
      }
      runInterruptible(Dispatchers.IO) { promoteStage(stage) }
    } finally {
      // Whether promoted or not, the staging directory is not left behind.
      runInterruptible(Dispatchers.IO) { deleteTree(stage) }
    }
  }

  private fun stageInstall(): Path {
    Files.createDirectories(home)
    // Created under [home], next to the install directory it is moved to.
    val stage = Files.createTempDirectory(home, ".installing-")
    Files.write(stage.resolve("package.json"), packageJson)
    Files.write(stage.resolve("package-lock.json"), packageLock)
    return stage
  }

  private fun promoteStage(stage: Path) {
    // Checked before moving, so an npm run that exits cleanly but lacks the entry point is never
    // counted as installed.
    if (!Files.isRegularFile(stage.resolve("node_modules").resolve(entry))) {
      throw ToolException(
        502,
        "The $label was downloaded, but its server is not where it should be.",
      )
    }
    // If another install finished first, its tree stays and this stage is discarded.
    if (!isInstalled) {
      deleteTree(installDir)
      // Files.move here never replaces an existing target, so a leftover directory without the
      // entry point is removed first.
      Files.move(stage, installDir, StandardCopyOption.ATOMIC_MOVE)
    }
  }

  private fun deleteTree(root: Path) {
    // A missing root is a no-op, so cleanup after a promoted stage does nothing.
    if (!Files.exists(root)) return
    Files.walk(root).use { paths ->
      // Reverse order visits children before their parents.
      paths.sorted(Comparator.reverseOrder<Path>()).forEach { Files.deleteIfExists(it) }
    }
  }

  override fun launchArgs(workDir: Path): List<String>? {
    // Null means the host cannot be launched: not installed, or Node not found.
    if (!isInstalled) return null
    // Resolved again: Node can be removed from `PATH` after the install.
    val node = executables.findExecutable("node") ?: return null
    return listOf(node.toString(), rootPath.toString()) + args
  }

  /**
   * A relative name, resolved under this class's package, so files sit at
   * `install/npm/<lock>/<name>`.
   */
  private fun resource(name: String): ByteArray =
    NpmLockedInstall::class.java.getResourceAsStream("npm/$lock/$name")
      ?.use { it.readBytes() }
      ?: error("This build has no $name for $lock under install/npm.")
}
