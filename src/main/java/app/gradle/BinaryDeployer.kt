package app.gradle

import java.nio.file.Files
import java.nio.file.Path

/**
 * [PathResolver] that lays the artifact down as a single executable file named [fileName] rather
 * than unpacking an archive.
 */
class BinaryDeployer(private val fileName: String) : PathResolver {
    override fun resolveOutputPath(archive: Path, outputDir: Path): Path {
        // Files.move has no replace option here, so it fails if fileName already exists in
        // outputDir.
        val binary = outputDir.resolve(fileName)
        // Move the downloaded file into place and mark it executable for its owner.
        Files.move(archive, binary)
        binary.toFile().setExecutable(true, true)
        return outputDir
    }
}
