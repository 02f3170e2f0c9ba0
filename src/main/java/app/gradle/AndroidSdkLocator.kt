/*
 * Finds an Android SDK install and the newest platform android.jar inside it. Candidate roots are
 * tried in a fixed order: sdk.dir from the project's local.properties, then ANDROID_HOME, then
 * ANDROID_SDK_ROOT, then two paths under the user home. The first root that has a platforms
 * subdirectory wins. The environment map and home path are constructor parameters, so they can be
 * replaced.
 */
package app.gradle

import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties
import kotlin.streams.asSequence

class AndroidSdkLocator(
    private val environment: Map<String, String> = System.getenv(),
    private val userHome: Path = Path.of(System.getProperty("user.home"))
) {
    fun findSdkWithPlatforms(projectDir: Path): Path? {
        return candidateSdkRoots(projectDir)
            .firstOrNull { Files.isDirectory(it.resolve("platforms")) }
    }

    /**
     * Ranks each platform by the API level parsed from its folder name, so android-34 beats
     * android-33. Folders that lack an android.jar are skipped, and null comes back when none
     * remain.
     */
    fun findLatestPlatform(projectDir: Path): Path? {
        val platformsDir = findSdkWithPlatforms(projectDir)?.resolve("platforms") ?: return null
        return Files.list(platformsDir).use { stream ->
            stream
                .asSequence()
                .map { it.resolve("android.jar") }
                .filter { Files.isRegularFile(it) }
                .maxByOrNull { ApiLevels.parseApiLevel(it.parent.fileName.toString()) }
        }
    }

    private fun candidateSdkRoots(projectDir: Path): List<Path> {
        return listOfNotNull(
            readSdkDirFromProperties(projectDir),
            environment["ANDROID_HOME"]?.let { Path.of(it) },
            environment["ANDROID_SDK_ROOT"]?.let { Path.of(it) },
            userHome.resolve("Library/Android/sdk"),
            userHome.resolve("Android/Sdk")
        )
    }

    private fun readSdkDirFromProperties(projectDir: Path): Path? {
        val propertiesFile = projectDir.resolve("local.properties")
        if (!Files.isRegularFile(propertiesFile)) {
            return null
        }
        val properties = Properties()
        // A properties file that cannot be read is treated like a missing one, so the search moves
        // on to the environment variables.
        runCatching {
            Files.newBufferedReader(propertiesFile).use { reader ->
                properties.load(reader)
            }
        }.getOrElse { return null }
        // A blank or whitespace-only sdk.dir counts as absent.
        return properties.getProperty("sdk.dir")?.trim()?.takeIf { it.isNotEmpty() }?.let(Path::of)
    }

    private object ApiLevels {
        fun parseApiLevel(version: String): Double {
            // "android-34" gives 34.0, while any non-numeric name gives -1.0, so it ranks below
            // every numbered platform.
            return version.removePrefix("android-").toDoubleOrNull() ?: -1.0
        }
    }
}
