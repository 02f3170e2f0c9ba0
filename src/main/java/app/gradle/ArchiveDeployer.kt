package app.gradle

import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream
import java.nio.file.Files
import java.nio.file.Path

/**
 * [PathResolver] for release archives: extracts a downloaded `.tar.gz` into the output directory,
 * preserving its directory layout and its files' executable bit, and returns that directory. Entries that would land outside it,
 * and symbolic or hard links, are skipped.
 */
object ArchiveDeployer : PathResolver {

    override fun resolveOutputPath(archive: Path, outputDir: Path): Path {
        TarArchiveInputStream(GzipCompressorInputStream(Files.newInputStream(archive).buffered())).use { tar ->
            while (true) {
                // Checked between entries so an interrupt, such as from coroutine cancellation,
                // stops a long extraction.
                if (Thread.currentThread().isInterrupted) throw InterruptedException()
                val entry: TarArchiveEntry = tar.nextEntry ?: break
                // normalize folds `..` segments, so an entry like ../x resolves outside outputDir
                // and is skipped below.
                val target = outputDir.resolve(entry.name).normalize()
                if (!target.startsWith(outputDir) || entry.isSymbolicLink || entry.isLink) continue
                // Entry types other than directories and regular files are ignored.
                when {
                    entry.isDirectory -> Files.createDirectories(target)
                    entry.isFile -> {
                        Files.createDirectories(target.parent)
                        Files.copy(tar, target)
                        // Any execute bit (0111) in the entry's mode marks the file executable.
                        if (entry.mode and 0b001_001_001 != 0) target.toFile().setExecutable(true, true)
                    }
                }
            }
        }
        return outputDir
    }
}
