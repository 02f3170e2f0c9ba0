/*
 * Runs an external process to its end under a timeout. The default runner builds the process from
 * a ProcessSpec on the IO dispatcher and closes its input. It drains both output streams on daemon
 * threads and waits. It turns a failed start, a timeout or a cancellation into an exception.
 */
package app.gradle

import com.altatix.process.ProcessSpec
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** Runs a process to its end. */
fun interface ProcessRunner {
    /**
     * Runs [spec] and waits for it, at most [timeout].
     *
     * @throws ProcessException.Timeout when it outlasts [timeout] (it is then killed), and another
     * [ProcessException] when it cannot be started.
     */
    suspend fun run(spec: ProcessSpec, timeout: Duration): ProcessResult
}

/** How a process ended: its exit code and what it wrote to standard output and standard error. */
data class ProcessResult(val exitCode: Int, val output: String, val errors: String) {
    /**
     * Only exit code 0 counts as success; every other code, negative ones included, gives false.
     */
    val ok: Boolean get() = exitCode == 0
}

/** A process that could not be run to its end. */
sealed class ProcessException(message: String, cause: Throwable? = null) : Exception(message, cause) {
    class Timeout(command: List<String>, timeout: Duration) :
        ProcessException("${command.first()} did not finish within $timeout and was stopped.")

    class StartFailed(command: List<String>, cause: IOException) :
        ProcessException("${command.first()} could not be started: ${cause.message}", cause)
}

/** The [ProcessRunner] that starts real processes; cancelling the caller kills the process. */
class DefaultProcessOptions : ProcessRunner {
    override suspend fun run(spec: ProcessSpec, timeout: Duration): ProcessResult =
        runInterruptible(Dispatchers.IO) {
            val builder = ProcessBuilder(spec.command).redirectErrorStream(spec.redirectErrorStream)
            spec.directory?.let { builder.directory(it.toFile()) }
            builder.environment().putAll(spec.environment)
            val process = try {
                builder.start()
            } catch (e: IOException) {
                throw ProcessException.StartFailed(spec.command, e)
            }
            // Closing the child's standard input gives it end of input at once, so a child that
            // reads standard input cannot hang.
            process.outputStream.close()
            // Both streams are drained at once, so a child filling one pipe never blocks.
            val output = StringBuilder()
            val errors = StringBuilder()
            // When redirectErrorStream is true, standard error joins the input stream and the
            // error stream reads nothing, so errors stays empty.
            val readers = listOf(drain(process.inputStream, output), drain(process.errorStream, errors))
            try {
                // The timeout is cut to whole milliseconds. A timeout of 1.5 seconds waits 1500
                // ms. Anything under one millisecond waits 0 and times out unless the process has
                // already ended.
                if (!process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)) {
                    process.destroyForcibly()
                    throw ProcessException.Timeout(spec.command, timeout)
                }
                // Joining the readers after the exit makes sure both builders hold all of the
                // output before they are read.
                readers.forEach { it.join() }
                ProcessResult(process.exitValue(), output.toString(), errors.toString())
            } catch (e: InterruptedException) {
                // Cancelling the coroutine interrupts waitFor through runInterruptible. The
                // process is killed before the rethrow, so it does not outlive the caller.
                process.destroyForcibly()
                throw e
            }
        }

    private fun drain(stream: InputStream, into: StringBuilder): Thread =
        thread(isDaemon = true) { stream.bufferedReader().use { into.append(it.readText()) } }
}
