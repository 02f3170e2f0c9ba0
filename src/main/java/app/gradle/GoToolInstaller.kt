package app.gradle

import com.altatix.languagehost.install.InstallProgress
import com.altatix.process.ProcessSpec
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlin.time.Duration.Companion.minutes

/**
 * [Installable] for a Go tool: instead of downloading an artifact, the module is built from source
 * with `go install mod@version`, which writes the binary into the directory of [binaryPath].
 *
 * A missing `go` executable fails with status 409; a build that does not leave a runnable binary
 * behind fails with status 502.
 */
class GoToolInstaller(
    override val label: String,
    private val toolsRoot: Path,
    private val modulePath: String,
    private val version: String,
    private val binaryName: String,
    private val environment: ExecutableFinder = ExecutableFinder(),
    private val processRunner: ProcessRunner = DefaultProcessOptions(),
) : Installable {

    /**
     * Each version gets its own directory, so a new version is installed beside an older one
     * rather than over it.
     */
    val binaryPath: Path get() = toolsRoot.resolve(version).resolve(binaryName)

    /** Installed when the built binary already exists and is executable. */
    override val isInstalled: Boolean get() = Files.isExecutable(binaryPath)

    override suspend fun install(onProgress: suspend (InstallProgress) -> Unit) {
        if (isInstalled) return
        // Checked before any progress is reported, so a missing Go fails with 409 before
        // onProgress is ever called.
        val go = environment.findExecutable("go")
            ?: throw ToolException(409, "Go is not on this machine, so the $label cannot be installed. Install Go first.")
        onProgress(InstallProgress(0, null))
        // createDirectories returns its argument, so binDir is binaryPath.parent and GOBIN writes
        // exactly where isInstalled looks.
        val binDir = runInterruptible(Dispatchers.IO) {
            Files.createDirectories(binaryPath.parent)
        }
        val result = processRunner.run(installCommand(go, binDir), 10.minutes)
        // A zero exit is not enough: the binary must also be executable at binaryPath, otherwise
        // the build counts as failed.
        if (!result.ok || !isInstalled) {
            // The error stream is logged, falling back to standard output when it is blank.
            System.err.println(
                "Go install of $modulePath@$version ended with ${result.exitCode}: " +
                    result.errors.ifBlank { result.output },
            )
            throw ToolException(
                502,
                "The $label could not be installed: Go did not finish building it. Check this machine " +
                    "can reach proxy.golang.org, then try again.",
            )
        }
    }

    /** The run command is the built binary itself; nothing else is added. */
    override fun launchArgs(projectRoot: Path): List<String>? =
        if (isInstalled) listOf(binaryPath.toString()) else null

    /**
     * The `go install` invocation, run inside [binDir]. `GOBIN` sends the built binary into
     * [binDir], `GOFLAGS=-mod=mod` is passed to the build, and `PATH` is the finder's search path.
     */
    private fun installCommand(go: Path, binDir: Path): ProcessSpec =
        ProcessSpec(
            listOf(go.toString(), "install", "$modulePath@$version"),
            binDir,
            mapOf(
                "GOBIN" to binDir.toString(),
                "GOFLAGS" to "-mod=mod",
                "PATH" to environment.pathListString(),
            ),
        )
}
