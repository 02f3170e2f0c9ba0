/*
 * Installs a language server by running an external command found on this machine, and treats it
 * as installed whenever the supplied path resolver returns a path. install returns early if
 * already installed, locates the command, runs it with its args under a ten-minute timeout, then
 * checks the resolver again. launchArgs uses the same resolver, so install and launch agree on one
 * location.
 */
package app.gradle

import com.altatix.languagehost.install.InstallProgress
import com.altatix.process.ProcessSpec

import java.nio.file.Path

import kotlin.time.DurationUnit
import kotlin.time.toDuration

/** A language server that is installed by running a command found on this machine. */
internal class CommandLanguage(
    override val label: String,
    private val command: String,
    private val args: List<String>,
    private val requiredTool: String,
    private val pathResolver: () -> Path?,
    private val locator: ExecutableFinder = ExecutableFinder(),
    private val runner: ProcessRunner = DefaultProcessOptions(),
) : Installable {
    override val isInstalled: Boolean get() = pathResolver() != null

    override suspend fun install(progress: suspend (InstallProgress) -> Unit) {
        if (isInstalled) return
        // Only the bare command name is searched for, and a missing tool throws code 409 before
        // any process starts.
        val executable = locator.findExecutable(arrayOf(command))
            ?: throw ToolException(
                409,
                "$requiredTool is not on this machine, so the $label cannot be installed with " +
                    "it. Install $requiredTool first."
            )
        // The command runs by its located path, with PATH set to the finder's path list.
        val spec = ProcessSpec(
            command = listOf(executable.toString()) + args,
            environment = mapOf("PATH" to locator.pathListString()),
        )
        val result = runner.run(spec, timeout = 10.toDuration(DurationUnit.MINUTES))
        if (!result.ok) {
            // The full output goes to stderr; the thrown message stays short.
            System.err.println(
                "Language host: `$command ${args.joinToString(" ")}` ended with " +
                    "${result.exitCode}: ${result.errors.ifBlank { result.output }}"
            )
            throw ToolException(
                502,
                "The $label could not be installed: " +
                    "`$command ${args.joinToString(" ")}` did not finish. Run it in a terminal to " +
                    "see why."
            )
        }
        // A clean exit is not enough: if the resolver still finds nothing, the command put the
        // server somewhere the app does not look, and this throws code 502.
        if (!isInstalled) {
            throw ToolException(
                502,
                "The $label was installed, but not where the app looks for it. Check that its " +
                    "folder is on your PATH."
            )
        }
    }

    /**
     * The resolved path is launched with no extra arguments, and null means the server is not
     * installed.
     */
    override fun launchArgs(root: Path): List<String>? =
        pathResolver()?.let { listOf(it.toString()) }
}
