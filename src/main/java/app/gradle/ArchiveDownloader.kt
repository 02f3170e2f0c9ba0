package app.gradle

import com.altatix.languagehost.install.InstallProgress

import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.FileAlreadyExistsException
import java.nio.file.FileSystemException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.DigestInputStream
import java.security.MessageDigest
import java.time.Duration
import java.util.Comparator
import java.util.concurrent.atomic.AtomicLong

import kotlin.io.path.name
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.future.await

/**
 * Downloads an archive, checks its digest against the expected checksum, and unpacks it into the
 * install directory. A download whose bytes differ from the expected checksum is never unpacked or
 * kept.
 *
 * The download streams into a temporary directory under the work directory, is unpacked there, and
 * is then moved into place with a single `ATOMIC_MOVE`; the temporary directory is deleted whether
 * or not the install succeeds.
 */
class ArchiveDownloader(
    private val displayName: String,
    private val sourceUri: URI,
    private val serverHost: String,
    private val checksumAlgorithm: String,
    private val expectedChecksum: ByteArray,
    private val workDir: Path,
    val installDir: Path,
    private val installedCheck: (Path) -> Boolean,
    private val extractor: PathResolver = ArchiveDeployer,
    private val httpClient: HttpClient = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NORMAL)
        .connectTimeout(Duration.ofSeconds(20))
        .build(),
) {
    val isInstalled: Boolean get() = installedCheck(installDir)

    /** Downloads, verifies, unpacks, and installs the archive, reporting byte progress throughout. */
    suspend fun install(progress: suspend (InstallProgress) -> Unit): Unit = coroutineScope {
        runInterruptible(Dispatchers.IO) { Files.createDirectories(workDir) }
        val request = HttpRequest.newBuilder(sourceUri)
            .timeout(Duration.ofMinutes(10))
            .GET()
            .build()
        val response = try {
            httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofInputStream()).await()
        } catch (exception: IOException) {
            // No response arrived, so this machine could not reach the server at all.
            throw ToolException(
                503,
                "The $displayName could not be downloaded: this machine could not reach $serverHost. " +
                    "Check the network and try again.",
            )
        }
        // Without a content-length header the total is null, and progress is reported without a
        // known size.
        val totalBytes = response.headers().firstValueAsLong("content-length")
            .let { if (it.isPresent) it.asLong else null }
        val downloaded = AtomicLong(0)
        val reporter = launch {
            while (true) {
                progress(InstallProgress(downloaded.get(), totalBytes))
                // The loop runs until cancelled. The first report, with zero bytes, goes out at
                // once.
                delay(ArchiveDownloader.pollInterval)
            }
        }
        // The dot prefix keeps this directory out of the leftover cleanup in moveIntoPlace.
        val temp = runInterruptible(Dispatchers.IO) { Files.createTempDirectory(workDir, ".download-") }
        try {
            runInterruptible(Dispatchers.IO) { downloadArchive(response, temp, downloaded) }
            // Stopping the reporter first means this final report, with the full byte count, comes
            // after every periodic one. The cancel in the finally block covers the failure paths,
            // and cancelling twice does nothing.
            reporter.cancelAndJoin()
            progress(InstallProgress(downloaded.get(), totalBytes))
        } finally {
            reporter.cancel()
            // NonCancellable lets the cleanup run even when install is cancelled. On success the
            // archive has already been moved out, so only the leftovers are deleted.
            withContext(NonCancellable + Dispatchers.IO) { ArchiveDownloader.deleteTree(temp) }
        }
    }

    /**
     * Streams the response into the archive, hashing the bytes as they arrive, and — only once the
     * checksum matches the expected digest — unpacks and installs it.
     *
     * A blocking transfer cut short by an interrupt surfaces as an [IOException], just like a
     * connection that broke, so the `IOException` catches below check [wasInterrupted] before they
     * treat anything as a network fault.
     *
     * @throws ToolException with status 502 when the server answers with a failure or when what
     * arrived is not the expected archive, 503 when the download is broken off part way through,
     * and 409 when the install directory holds something else.
     */
    private fun downloadArchive(response: HttpResponse<InputStream>, temp: Path, downloaded: AtomicLong) {
        try {
            // The use block closes the body on every path, including a non-200 status.
            response.body().use { body ->
                if (response.statusCode() != 200) {
                    throw ToolException(
                        502,
                        "The $displayName could not be downloaded ($serverHost answered " +
                            "${response.statusCode()}).",
                    )
                }
                val archive = temp.resolve("archive.tar.gz")
                val digest = MessageDigest.getInstance(checksumAlgorithm)
                val counting = CountingInputStream(body, downloaded)
                try {
                    Files.copy(DigestInputStream(counting, digest), archive)
                } catch (exception: IOException) {
                    // An interrupted copy is rethrown unchanged so that the outer catch turns it
                    // into an InterruptedException instead of a 503.
                    if (wasInterrupted(exception)) throw exception else throw ToolException(
                        503,
                        "The $displayName stopped arriving part way through its download. Try again.",
                    )
                }
                // The digest covers exactly the bytes written to the archive. It is compared
                // before anything is unpacked, so mismatched bytes never reach the extractor.
                if (!MessageDigest.isEqual(digest.digest(), expectedChecksum)) {
                    throw ToolException(
                        502,
                        "The $displayName that arrived is not the one expected (its checksum " +
                            "differs), so it was not kept.",
                    )
                }
                val unpacked = Files.createDirectories(temp.resolve("unpacked"))
                val extracted = extractor.resolveOutputPath(archive, unpacked)
                // The unpacked tree must pass the same check as isInstalled, so whatever lands in
                // installDir would read as installed.
                if (!installedCheck(extracted)) {
                    throw ToolException(
                        502,
                        "The $displayName that arrived has no server in it, so it was not kept.",
                    )
                }
                moveIntoPlace(extracted)
            }
        } catch (exception: IOException) {
            // An interrupted transfer is reported as an interruption, not as an I/O failure.
            if (wasInterrupted(exception)) throw InterruptedException()
            throw exception
        }
    }

    /**
     * Moves the unpacked archive into [installDir] with a single atomic move, then deletes every
     * other visible directory in the work directory, keeping the install directory and the folders
     * that contain it.
     */
    private fun moveIntoPlace(source: Path) {
        try {
            Files.createDirectories(installDir.parent)
            // There is no REPLACE_EXISTING, so an existing target fails the move instead of being
            // overwritten. The atomic move means installDir is never seen half-filled.
            Files.move(source, installDir, StandardCopyOption.ATOMIC_MOVE)
        } catch (exception: FileAlreadyExistsException) {
            // The target already exists; that is fine only when it holds an install.
            if (!isInstalled) throw ToolException(
                409,
                "The $displayName's folder holds something else. Remove $installDir and try again.",
            )
        } catch (exception: FileSystemException) {
            // Other file systems report an existing non-empty target as another file-system error
            // (Linux as "Directory not empty"), so it follows the same rule.
            if (!Files.exists(installDir)) throw exception
            if (!isInstalled) throw ToolException(
                409,
                "The $displayName's folder holds something else. Remove $installDir and try again.",
            )
        }
        // Hidden entries, such as the temporary download directories, are left alone.
        val leftovers = Files.list(workDir).use { entries ->
            entries.toList().filter {
                // This keeps the install directory and every folder above it. It also keeps
                // dot-named entries, including this run's ".download-" temp directory, and keeps
                // anything that is not a directory.
                it != installDir && !installDir.startsWith(it) && !it.name.startsWith(".") && Files.isDirectory(it)
            }
        }
        leftovers.forEach { ArchiveDownloader.deleteTree(it) }
    }

    /** Whether a broken-off blocking transfer was cut short by an interrupt. */
    private fun wasInterrupted(exception: IOException): Boolean =
        exception.cause is InterruptedException || Thread.currentThread().isInterrupted

    /** Counts the bytes read through it into [byteCount], to drive the download progress report. */
    private class CountingInputStream(
        stream: InputStream,
        private val byteCount: AtomicLong,
    ) : FilterInputStream(stream) {
        /**
         * The -1 end-of-stream marker is not counted.
         */
        override fun read(): Int = super.read().also { if (it >= 0) byteCount.incrementAndGet() }
        override fun read(b: ByteArray, off: Int, len: Int): Int =
            super.read(b, off, len).also { if (it > 0) byteCount.addAndGet(it.toLong()) }
    }

    private companion object {
        /**
         * This gives four reports a second.
         */
        val pollInterval: kotlin.time.Duration = 250.toDuration(DurationUnit.MILLISECONDS)

        /** Deletes a directory tree bottom-up, without following symbolic links. */
        fun deleteTree(root: Path) {
            // A missing root is a no-op, so deleting an already-removed tree does no harm.
            if (!Files.exists(root)) return
            // Reverse order puts each child path before its parent, so every directory is already
            // empty when it is deleted.
            Files.walk(root).use { walk ->
                walk.sorted(Comparator.reverseOrder()).forEach(Files::deleteIfExists)
            }
        }
    }
}
