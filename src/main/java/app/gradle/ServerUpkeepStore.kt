/*
 * Keeps one ServerUpkeep as JSON in a file and caches it in memory. The first load reads the file,
 * or yields a default ServerUpkeep if the file is missing or unreadable, and later loads use the
 * cache. A save writes through a temp file moved over the target, then replaces the cache.
 */
package app.gradle

import com.altatix.client.Json
import com.altatix.languagehost.ServerUpkeep
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

class ServerUpkeepStore(
    private val file: Path,
) {
    private val cache = AtomicReference<ServerUpkeep?>()

    fun loadUpkeep(): ServerUpkeep =
        cache.get() ?: run {
            val loaded = runCatching {
                when {
                    !Files.isRegularFile(file) -> null
                    else -> Json.mapper.readValue(Files.readString(file), ServerUpkeep::class.java)
                }
            }.getOrNull() ?: ServerUpkeep()

            // If another thread cached a value first, that value stays, but this call still
            // returns its own copy.
            cache.compareAndSet(null, loaded)
            loaded
        }

    suspend fun loadUpkeepAsync(): ServerUpkeep = cache.get() ?: withContext(Dispatchers.IO) { loadUpkeep() }

    suspend fun saveUpkeep(upkeep: ServerUpkeep): ServerUpkeep {
        // NonCancellable lets the write and move finish even if the caller is cancelled.
        withContext(NonCancellable + Dispatchers.IO) {
            Files.createDirectories(file.parent)
            val tmp = Files.createTempFile(file.parent, "language-servers-", ".tmp")
            try {
                Files.writeString(tmp, Json.mapper.writerWithDefaultPrettyPrinter().writeValueAsString(upkeep))
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            } finally {
                // After a successful move the temp file is gone, so this only removes leftovers of
                // a failed write or move.
                Files.deleteIfExists(tmp)
            }
        }
        cache.set(upkeep)
        return upkeep
    }
}
