package com.altatix.languagehost.android

import app.gradle.BuildErrorTranslator
import app.gradle.DefaultProcessOptions
import app.gradle.ExecutableFinder
import app.gradle.GradleModelFetcher
import app.gradle.ProcessException
import app.gradle.ProcessRunner
import com.altatix.client.Json
import com.altatix.process.ProcessSpec
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Reads an Android build's model by running Gradle alone with a packaged init
 * script, which is told through `-PwtfcodeModelOut` where to write the model.
 */
class ProcessGradleModels(
    /** Finds executables. */
    private val executables: ExecutableFinder = ExecutableFinder(),
    /** The environment a build runs in. */
    private val environment: suspend (Path) -> Map<String, String> = { emptyMap() },
    /** How processes run. */
    private val processes: ProcessRunner = DefaultProcessOptions(),
    /** How long a configure-only run is trusted before it is stopped. */
    private val timeout: Duration = 10.minutes
) : GradleModelFetcher {

    /**
     * Runs Gradle on the build at [workspace] and reads the model it writes,
     * which then replaces [cache].
     *
     * [variantName], when given, is passed as `-PwtfcodeVariant`.
     */
    override suspend fun fetchModel(
        workspace: Path,
        cache: Path,
        variantName: String?
    ): GradleModelResult {
        val environment = this.environment(workspace)
        val javaHome = environment["JAVA_HOME"]
        val gradle = findGradleCommand(workspace)
            ?: return GradleModelResult.Failed(
                "The build has no Gradle wrapper and Gradle is not installed: install Gradle, or add the wrapper.",
                javaHome
            )

        // Gradle writes to a `.part` sibling, so a failed or interrupted run never leaves a
        // half-written model at [cache]. For `model.json` this is `model.json.part`.
        val partial = cache.resolveSibling("${cache.fileName}.part")
        val initScript = cache.resolveSibling("android-model.init.gradle")
        val logFile = cache.resolveSibling("gradle.log")

        // The stale partial must go before the run, or the file check below could take an old
        // model for this run's output.
        runInterruptible(Dispatchers.IO) { prepareInitScript(cache, partial, initScript) }

        val command = buildList {
            addAll(gradle)
            addAll(
                listOf(
                    "-q",
                    "help",
                    "--init-script", initScript.toString(),
                    "-PwtfcodeModelOut=$partial",
                    "--console=plain",
                    "--no-daemon",
                    "--no-configuration-cache"
                )
            )
            if (variantName != null) add("-PwtfcodeVariant=$variantName")
        }

        val run = try {
            processes.run(
                ProcessSpec(
                    command = command,
                    directory = workspace,
                    environment = environment + ("PATH" to executables.pathListString()),
                    redirectErrorStream = true
                ),
                timeout = timeout
            )
        } catch (failure: ProcessException) {
            // Logged site-internal: the UI gets advice, not a stack trace.
            System.err.println("Android workspace: Gradle could not read the build at $workspace: $failure")
            // Only a timeout gets its own advice; every other start failure points to Sync.
            val reason = when (failure) {
                is ProcessException.Timeout -> "Gradle took longer than $timeout to configure the build, and was stopped."
                else -> "Gradle could not be started for this build: run Sync in the Gradle panel to see why."
            }
            return GradleModelResult.Failed(reason, javaHome)
        }

        return runInterruptible(Dispatchers.IO) {
            // A log that cannot be written is ignored so it never hides the run's result.
            runCatching { Files.writeString(logFile, run.output) }
            // A zero exit is not enough: the init script must also have written the model.
            if (!run.ok || !Files.isRegularFile(partial)) {
                System.err.println(
                    "Android workspace: Gradle could not read the build at $workspace " +
                        "(exit ${run.exitCode}); its output is in $logFile"
                )
                GradleModelResult.Failed(BuildErrorTranslator.describeSyncFailure(run.output), javaHome)
            } else {
                // The partial is a sibling of [cache], so the move stays in one directory and
                // readers see either the old model or the new one.
                Files.move(partial, cache, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
                // [cache] is already replaced at this point, so a model that fails to parse stays
                // in the cache.
                val model = runCatching {
                    Json.mapper.readValue(Files.readString(cache), GradleModel::class.java)
                }
                    .onFailure {
                        System.err.println("Android workspace: the model of $workspace could not be read: $it")
                    }
                    .getOrNull()
                if (model != null) GradleModelResult.Read(model)
                else GradleModelResult.Failed("The app could not read what Gradle said of the build.", javaHome)
            }
        }
    }

    /**
     * Seed the model transfer's init script next to the cache, after removing
     * a stale [partial] model.
     */
    private fun prepareInitScript(cache: Path, partial: Path, initScript: Path): Path {
        Files.createDirectories(cache.parent)
        Files.deleteIfExists(partial)
        val bundled = ProcessGradleModels::class.java
            .getResourceAsStream("android-model.init.gradle")
            ?.use { it.readAllBytes() }
            ?: error("The app's android-model.init.gradle is missing.")
        // The packaged script is rewritten on every fetch, truncating whatever was there.
        return Files.write(initScript, bundled)
    }

    /**
     * The wrapper when the build has one, else a `gradle` on PATH.
     *
     * A wrapper without its exec bit is started via `sh`.
     */
    private fun findGradleCommand(workspace: Path): List<String>? {
        val wrapper = workspace.resolve("gradlew")
        if (Files.isRegularFile(wrapper)) {
            // Without the exec bit the wrapper is handed to `sh`.
            return if (Files.isExecutable(wrapper)) listOf(wrapper.toString())
            else listOf("sh", wrapper.toString())
        }
        // Null here becomes the "no Gradle wrapper" failure.
        return executables.findExecutable("gradle")?.toString()?.let { listOf(it) }
    }
}
