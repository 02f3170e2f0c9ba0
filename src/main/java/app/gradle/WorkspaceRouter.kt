package app.gradle

import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Picks root folders for the servers that handle a set of files and starts those servers there.
 */
internal class WorkspaceRouter(
    private val host: WorkspaceStore,
    private val scope: CoroutineScope,
) {
    /**
     * Groups [keys] by the server that handles them. For at most [MAX_DEDICATED] servers with at least
     * [DEDICATED_FOLDER_THRESHOLD] files each, largest first, picks a root folder and starts that server
     * there in the background. Returns each chosen folder keyed by the server's name.
     */
    fun launchWorkspaces(parentRoot: Path, keys: List<String>): Map<String, Path> {
        // Files whose key has no server are dropped. The sort is stable, so servers with equal
        // file counts keep their first-seen order when the top two are taken.
        val largestLanguages = keys
            .mapNotNull { key -> host.findServerFor(key)?.let { server -> server to key } }
            .groupBy({ it.first }, { it.second })
            .filter { (_, names) -> names.size >= DEDICATED_FOLDER_THRESHOLD }
            .entries.sortedByDescending { it.value.size }
            .take(MAX_DEDICATED)
        return largestLanguages.associate { (server, names) ->
            val folder = pickRootPath(server, parentRoot, names)
            // A failed start is swallowed here, so it neither cancels the scope nor changes the
            // returned folder.
            scope.launch { runCatching { host.startServer(server, folder) } }
            server.id to folder
        }
    }

    // The root that most of a sample of the files map to through the server's path resolver,
    // or the parent root when there is none.
    private fun pickRootPath(server: ServerConfig, parentRoot: Path, keys: List<String>): Path {
        // For example, 1000 files give a step of 5 and indices 0, 5, …, 995, which is 200 samples.
        // Below 400 files the step is 1, so only the first 200 are sampled.
        val step = (keys.size / SAMPLE_MAX).coerceAtLeast(1)
        val sample = keys.filterIndexed { index, _ -> index % step == 0 }.take(SAMPLE_MAX)
        val roots = sample.map { key ->
            server.pathResolver(parentRoot.resolve(key).normalize(), parentRoot)
        }
        // eachCount keeps first-seen order, so a tie goes to the root met first.
        return roots.groupingBy { it }.eachCount().maxByOrNull { it.value }?.key ?: parentRoot
    }

    private companion object {
        // A server needs this many files before it gets its own folder.
        const val DEDICATED_FOLDER_THRESHOLD = 5

        // At most this many servers get their own folder at once.
        const val MAX_DEDICATED = 2

        // Sample at most this many files when looking for the folder a server's files most often map to.
        const val SAMPLE_MAX = 200
    }
}
