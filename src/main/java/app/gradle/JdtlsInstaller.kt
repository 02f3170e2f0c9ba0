package app.gradle

import com.altatix.languagehost.install.InstallProgress
import com.altatix.languagehost.install.JdtlsRelease
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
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
import java.util.Comparator
import java.util.concurrent.atomic.AtomicLong
import kotlin.io.path.createDirectories
import kotlin.io.path.inputStream
import kotlin.io.path.name
import kotlin.io.path.pathString
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.toJavaDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.future.await
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream

/**
 * Installs the Eclipse JDT Language Server (JDTLS) under [root], one directory per release version.
 *
 * Only JDTLS is downloaded; it runs under the Java command given by [javaCommand], by default the one running this process. An install counts as present when its directory holds both:
 * - the Eclipse launcher jar matching [LAUNCHER_JAR_PATTERN] in its `plugins` directory
 * - the native-library config directory for the OS and CPU the app runs on
 *
 * Concurrent calls to [install] don't download in parallel — an install already present is settled at once.
 *
 * @param root the directory under which the language-server versions are cached.
 * @param release the language-server release to install.
 * @param javaCommand the Java command JDTLS runs under.
 * @param osName the operating system family (`os.name`). Used to pick the native-library config.
 * @param osArch the CPU architecture (`os.arch`). Used to pick the native-library config.
 * @param httpClient the client used to download the language-server archive.
 */
class JdtlsInstaller(
    private val root: Path,
    private val release: JdtlsRelease = JdtlsRelease.readBundledRelease(),
    // falls back to plain "java" on PATH when the OS can't identify the running command
    private val javaCommand: () -> String = { ProcessHandle.current().info().command().orElse("java") },
    private val osName: String = System.getProperty("os.name").orEmpty(),
    private val osArch: String = System.getProperty("os.arch").orEmpty(),
    private val httpClient: HttpClient = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL)
        .connectTimeout(20.seconds.toJavaDuration()).build(),
) : Installable {
    private val installLock = Mutex()

    /** The directory JDTLS is installed into, one per language-server version. */
    val installDir: Path get() = root.resolve(release.version)

    /** A short human description of what this installs, for progress messages and errors. */
    override val label: String get() = "Java language server (Eclipse JDT LS ${release.version})"

    override val isInstalled: Boolean get() = findLauncherJar(installDir) != null

    override suspend fun install(onProgress: suspend (InstallProgress) -> Unit) {
        // Checked once without the lock so an existing install returns without waiting, then again
        // under the lock in case an earlier holder finished it.
        if (runInterruptible(Dispatchers.IO) { isInstalled }) return // settled from a previous call, or by another caller
        installLock.withLock {
            if (runInterruptible(Dispatchers.IO) { isInstalled }) return // a caller ahead of this one settled it
            downloadArchive(onProgress)
        }
    }

    // Returns null when no complete install exists for this version.
    override fun launchArgs(workDir: Path): List<String>? {
        val launcherJar = findLauncherJar(installDir) ?: return null
        return buildList {
            add(javaCommand())
            add("-Declipse.application=org.eclipse.jdt.ls.core.id1")
            add("-Dosgi.bundles.defaultStartLevel=4")
            add("-Declipse.product=org.eclipse.jdt.ls.core.product")
            add("-Dosgi.checkConfiguration=true")
            // The shared configuration is kept read-only and cascaded under the per-workspace
            // -configuration, so several workspaces can use one install.
            add("-Dosgi.sharedConfiguration.area=${installDir.resolve(configDirName())}")
            add("-Dosgi.sharedConfiguration.area.readOnly=true")
            add("-Dosgi.configuration.cascaded=true")
            add("-Xms256m")
            add("-Xmx2G")
            add("-Dorg.gradle.daemon.idletimeout=600000")
            add("--add-modules=ALL-SYSTEM")
            add("--add-opens"); add("java.base/java.util=ALL-UNNAMED")
            add("--add-opens"); add("java.base/java.lang=ALL-UNNAMED")
            add("-jar"); add(launcherJar.pathString)
            add("-configuration"); add(workDir.resolve("jdtls-configuration").pathString)
            add("-data"); add(workDir.resolve("jdtls").pathString)
        }
    }

    // JDTLS ships OS/arch-specific native libs in a directory next to the plugins; the config picked must match the OS and CPU we run on.
    private fun configDirName(): String {
        // Any arch string containing "aarch64" or "arm64" selects the ARM config. Windows has only
        // one config.
        val arm = "aarch64" in osArch || "arm64" in osArch
        return when {
            osName.startsWith("Mac", ignoreCase = true) -> if (arm) "config_mac_arm" else "config_mac"
            osName.startsWith("Windows", ignoreCase = true) -> "config_win"
            else -> if (arm) "config_linux_arm" else "config_linux"
        }
    }

    private fun findLauncherJar(dir: Path): Path? {
        val plugins = dir.resolve("plugins")
        // A plugins directory alone isn't enough; without the config for this OS and CPU,
        // launching would fail.
        if (!Files.isDirectory(plugins) || !Files.isDirectory(dir.resolve(configDirName()))) return null
        // Files.list holds an open directory handle until the stream is closed.
        return Files.list(plugins).use { paths ->
            paths.filter { isLauncherJar(it) }.findFirst().orElse(null)
        }
    }

    private fun isLauncherJar(path: Path): Boolean {
        return LAUNCHER_JAR_PATTERN.matches(path.name)
    }

    private suspend fun downloadArchive(onProgress: suspend (InstallProgress) -> Unit) = coroutineScope {
        runInterruptible(Dispatchers.IO) { Files.createDirectories(root) }
        val request = HttpRequest.newBuilder(release.url).timeout(30.minutes.toJavaDuration()).GET().build()
        val response = try {
            httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofInputStream()).await()
        } catch (exception: IOException) {
            throw ToolException(
                503,
                "The $label could not be downloaded: this machine could not reach download.eclipse.org. " +
                    "Check the network and try again.",
            )
        }
        // total is null when the server sends no content-length, and progress then carries only
        // the byte count.
        val total: Long? = response.headers().firstValueAsLong("content-length").takeIf { it.isPresent }?.asLong
        val downloaded = AtomicLong(0)
        // a separate coroutine that reports the downloaded byte count until cancelled by downloadArchive
        val reporter = launch {
            while (true) {
                onProgress(InstallProgress(downloaded.get(), total))
                delay(PROGRESS_INTERVAL)
            }
        }
        // The staging directory sits under root so the later ATOMIC_MOVE into installDir stays on
        // one filesystem; a move across filesystems can't be atomic.
        val tempDir = runInterruptible(Dispatchers.IO) { Files.createTempDirectory(root, ".download-") }
        try {
            runInterruptible(Dispatchers.IO) { saveArchive(response, tempDir, downloaded) }
            reporter.cancelAndJoin()
            // The reporter is stopped first so this last report, with the full count, is never
            // followed by an older one.
            onProgress(InstallProgress(downloaded.get(), total))
        } finally {
            reporter.cancel()
            // NonCancellable makes the temp tree get deleted even when the install was cancelled.
            withContext(NonCancellable + Dispatchers.IO) { deleteTree(tempDir) }
        }
    }

    private fun saveArchive(response: HttpResponse<InputStream>, tempDir: Path, downloaded: AtomicLong) {
        try {
            // use closes the body on every path, including a non-200 status.
            response.body().use { body ->
                if (response.statusCode() != 200) {
                    throw ToolException(
                        502,
                        "The $label could not be downloaded (download.eclipse.org answered ${response.statusCode()}).",
                    )
                }
                val archive = tempDir.resolve("jdtls.tar.gz")
                val digest = MessageDigest.getInstance("SHA-256")
                try {
                    Files.copy(DigestInputStream(ByteCountingInputStream(body, downloaded), digest), archive)
                } catch (exception: IOException) {
                    // An IO error raised while this thread is interrupted comes from cancellation,
                    // so it is passed up unchanged.
                    if (isCancellation(exception)) throw exception // cancelled mid-download: bail without reporting a network error
                    throw ToolException(
                        503,
                        "The $label stopped arriving part way through its download. Try again.",
                    )
                }
                // keep only what the pinned digest vouches for — a bad archive is discarded whole, not half-installed
                val hex = digest.digest().joinToString("") { byte -> "%02x".format(byte) }
                if (hex != release.sha256) {
                    throw ToolException(
                        502,
                        "The $label that arrived is not the one expected (its checksum differs), so it was not kept.",
                    )
                }
                val extractDir = Files.createDirectories(tempDir.resolve("unpacked"))
                promoteStaging(extractTarGz(archive, extractDir))
            }
        } catch (exception: IOException) {
            // Converting to InterruptedException lets runInterruptible surface it as coroutine
            // cancellation rather than an IO failure.
            if (isCancellation(exception)) throw InterruptedException()
            throw exception
        }
    }

    // Unpacks the tar.gz into dest, skipping links and any entry that would land outside dest.
    private fun extractTarGz(archive: Path, dest: Path): Path {
        TarArchiveInputStream(GzipCompressorInputStream(archive.inputStream().buffered())).use { tar ->
            while (true) {
                // Checking the interrupt flag between entries lets a cancelled runInterruptible
                // stop a long extraction.
                if (Thread.currentThread().isInterrupted) throw InterruptedException()
                val entry = tar.nextEntry ?: break
                val target = dest.resolve(entry.name).normalize()
                // Entries that resolve outside dest after normalizing, for example a name like
                // "../x", are skipped, and so are symbolic and hard links, so the archive can't
                // write past dest.
                if (!target.startsWith(dest) || entry.isSymbolicLink || entry.isLink) continue
                when {
                    entry.isDirectory -> target.createDirectories()
                    entry.isFile -> {
                        target.parent?.createDirectories()
                        // Copying from tar reads only the current entry's bytes. With no
                        // REPLACE_EXISTING, a repeated file name throws
                        // FileAlreadyExistsException.
                        Files.copy(tar, target)
                    }
                }
            }
        }
        // The unpacked tree is checked before promotion, so a tree without a launcher jar never
        // lands at installDir.
        if (findLauncherJar(dest) == null) {
            throw ToolException(
                502,
                "The $label that arrived has no server in it, so it was not kept.",
            )
        }
        return dest
    }

    // Put the verified staged archive at the path fixed by version after saving is done, then remove other versions
    // A concurrent finisher that lost the rename keeps the dir another caller settled; anything else already there is foreign data the cache never silently absorbs
    private fun promoteStaging(staging: Path) {
        try {
            // A successful move takes "unpacked" out of tempDir, so the cleanup in downloadArchive
            // only deletes the archive file.
            Files.move(staging, installDir, StandardCopyOption.ATOMIC_MOVE)
        } catch (exception: FileAlreadyExistsException) {
            // Losing the rename is fine when the existing directory is a complete install.
            // Otherwise it is left untouched and the caller is told to remove it.
            if (!isInstalled) throw ToolException(
                409,
                "The Java language server's folder holds something else. Remove $installDir and try again.",
            )
        } catch (exception: FileSystemException) {
            // A non-empty target is reported as another file-system error (Linux: "Directory not
            // empty"), and follows the same rule.
            if (!Files.exists(installDir)) throw exception
            if (!isInstalled) throw ToolException(
                409,
                "The Java language server's folder holds something else. Remove $installDir and try again.",
            )
        }
        // After promotion, every other version directory under root is removed. Dot-prefixed names
        // are kept so ".download-" directories still being used by other downloads survive.
        Files.list(root).use { it.toList() }
            .filter { it != installDir && !it.name.startsWith(".") && Files.isDirectory(it) }
            .forEach { deleteTree(it) }
    }

    // true when this IO error is the coroutine being cancelled mid-transfer rather than a network failure
    private fun isCancellation(exception: IOException): Boolean {
        return exception.cause is InterruptedException || Thread.currentThread().isInterrupted
    }

    private class ByteCountingInputStream(stream: InputStream, private val byteCounter: AtomicLong) :
        FilterInputStream(stream) {
        /**
         * -1 marks end of stream and is not counted.
         */
        override fun read(): Int = super.read().also { if (it >= 0) byteCounter.incrementAndGet() }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            val count = super.read(b, off, len)
            // A count of 0 or -1 leaves the counter unchanged.
            if (count > 0) byteCounter.addAndGet(count.toLong())
            return count
        }
    }

    private companion object {
        private val LAUNCHER_JAR_PATTERN = Regex("""org\.eclipse\.equinox\.launcher_[\w.\-]+\.jar""")
        val PROGRESS_INTERVAL = 250.milliseconds

        fun deleteTree(path: Path) {
            // A path that doesn't exist is a no-op.
            if (!Files.exists(path)) return
            // deepest entries first, so each directory is already empty when it is deleted
            Files.walk(path).use { paths ->
                paths.sorted(Comparator.reverseOrder()).forEach { Files.deleteIfExists(it) }
            }
        }
    }
}
