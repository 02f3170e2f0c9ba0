package app.gradle

import com.altatix.languagehost.android.GradleModelLibrary
import java.nio.file.Files
import java.nio.file.Path
import kotlin.streams.asSequence

/** Finds source jars on the local disk; every path it returns names an existing file. */
class SourceJarLocator(private val root: Path?) {

    /** The dependency's own `-sources` jar in the Gradle module cache, or `null`. */
    fun findSourcesJar(library: GradleModelLibrary): String? {
        // Any missing coordinate part means the cache path cannot be built, so no lookup is tried.
        val gradleRoot = root ?: return null
        val group = library.group ?: return null
        val name = library.name ?: return null
        val version = library.version ?: return null

        val coordinateDir = gradleRoot
            .resolve("caches/modules-2/files-2.1")
            .resolve(group).resolve(name).resolve(version)

        // Files.list throws on a missing directory, so absence is checked first.
        if (!Files.isDirectory(coordinateDir)) return null

        val sourcesFilename = "$name-$version-sources.jar"

        // Each artifact file sits in its own subdirectory under the version; the first one holding
        // the sources jar wins. use closes the listing stream.
        return Files.list(coordinateDir).use { dirs ->
            dirs.asSequence()
                .map { dir -> dir.resolve(sourcesFilename) }
                .firstOrNull { Files.isRegularFile(it) }
        }?.toString()
    }

    /** The platform stubs source jar sitting next to [bootJar], or `null`. */
    fun findStubsSource(bootJar: String): String? {
        val jar = Path.of(bootJar)
        // Only a jar named exactly android.jar has a stubs companion.
        if (jar.fileName?.toString() != "android.jar") return null
        val stubs = jar.resolveSibling("android-stubs-src.jar")
        return if (Files.isRegularFile(stubs)) stubs.toString() else null
    }
}
