package app.gradle

import java.util.concurrent.TimeUnit

/**
 * Ends leftover processes that were started with the same `--system-path=<dir>` argument.
 */
public object LanguageHostProcesses {

    /**
     * Returns the `--system-path=<dir>` value in [args], or `null` when there is none.
     */
    public fun findSystemPathArg(args: List<String>): String? =
        args.firstOrNull { it.startsWith("--system-path=") }

    /**
     * Ends every other running process that was launched with the exact [arg] argument
     * (for example `--system-path=/path/.intellijLsp-rs/`).
     *
     * Does nothing when no such process exists. Each ended process is waited on for up to
     * [timeoutMillis]; one that has not exited by then, or whose wait fails, is destroyed forcibly.
     *
     * @return how many processes were ended.
     */
    public fun killStaleServers(arg: String, timeoutMillis: Long = 3_000): Int {
        // Our own process may carry the same argument, so it is left out.
        val self = ProcessHandle.current().pid()
        // A process whose arguments the OS does not expose reads as not matching. Matching is on a
        // whole argument, not a substring.
        val stale = ProcessHandle.allProcesses()
            .filter { process ->
                process.pid() != self &&
                    process.info().arguments().map { args -> args.contains(arg) }.orElse(false)
            }
            .toList()
        stale.forEach { process ->
            System.err.println(
                "Language host: ending a language server left from before (pid ${process.pid()}) " +
                    "that holds ${arg.removePrefix("--system-path=")}",
            )
            process.destroy()
        }
        // Every process is sent destroy() before any wait, so their shutdowns overlap instead of
        // adding up.
        stale.forEach { process ->
            try {
                process.onExit().get(timeoutMillis, TimeUnit.MILLISECONDS)
            } catch (e: Exception) {
                process.destroyForcibly()
            }
        }
        return stale.size
    }
}
