package app.gradle

import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipFile

/**
 * Copies one file entry of a zip archive into the output directory under the target name.
 */
internal class ZipEntryExtractor(
    private val entryName: String,
    private val targetName: String,
) : PathResolver {
  override fun resolveOutputPath(archive: Path, outputDir: Path): Path? {
    ZipFile(archive.toFile()).use { zip ->
      val entry = zip.getEntry(entryName)?.takeIf { !it.isDirectory }
          ?: error("The download holds no $entryName.")
      zip.getInputStream(entry).use { stream ->
        Files.copy(stream, outputDir.resolve(targetName))
      }
      // The directory is returned, not the copied file.
      return outputDir
    }
  }
}
