package com.altatix.languagehost.android

import app.gradle.AndroidProjectDetector
import app.gradle.AndroidSdkLocator
import app.gradle.BuildErrorTranslator
import app.gradle.BuildSkipRules
import app.gradle.ErrorTranslator
import app.gradle.GeneratedSources
import app.gradle.GradleModelFetcher
import app.gradle.TaskNotifier
import com.altatix.client.Json
import com.altatix.notification.Work
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.streams.asSequence
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Android model of each Gradle build, per build directory: read with Gradle, or replayed from the
 * `read.json`/`model.json` kept in the build's output directory while the files it was stamped
 * with are unchanged.
 */
class AndroidModels(
  private val gradle: GradleModelFetcher,
  private val notifier: TaskNotifier = TaskNotifier.shared(),
  private val chosenVariant: suspend (Path) -> String? = { null },
  private val sdk: AndroidSdkLocator = AndroidSdkLocator(),
) {
  // One mutex per build dir: loads of the same build run one at a time, different builds run
  // concurrently. Entries are never removed.
  private val mutexes = ConcurrentHashMap<Path, Mutex>()

  private val reads = ConcurrentHashMap<Path, AndroidRead>()

  // Each build's output dir, so invalidate can delete the kept read.
  private val outputDirs = ConcurrentHashMap<Path, Path>()

  /** Loads the build's Android model, or null when the build has no Android project. */
  suspend fun load(buildDir: Path, outDir: Path): AndroidRead? =
    mutexes.computeIfAbsent(buildDir) { Mutex() }.withLock {
      // The output dir is recorded before any early return, so invalidate can delete read.json
      // even for a build that turned out not to be Android.
      outputDirs[buildDir] = outDir
      // Nothing Android-shaped: no Gradle read at all.
      if (runInterruptible(Dispatchers.IO) { AndroidProjectDetector.isAndroidProject(buildDir) }) {
        // A kept read is replayed first; Gradle is asked only when there is none.
        val variant = chosenVariant(buildDir)
        val read =
          runInterruptible(Dispatchers.IO) { readCached(buildDir, outDir, variant) }
            ?: readGradle(buildDir, outDir, variant)
        // A read, including a failed read's skip model, with no Android project is dropped, and
        // load returns null.
        if (read.model.projects.any { it.android }) {
          reads[buildDir] = read
          read
        } else {
          reads.remove(buildDir)
          null
        }
      } else {
        reads.remove(buildDir)
        null
      }
    }

  /** True when a loaded read's stamped files changed, or generated code it waited for has
   * appeared since. False for a build that isn't loaded. */
  suspend fun isStale(buildDir: Path): Boolean {
    // A build that isn't loaded, or loaded as non-Android, is never stale.
    val read = reads[buildDir] ?: return false
    return runInterruptible(Dispatchers.IO) { read.isOutdated() }
  }

  /** Forget a build's loaded read and delete its kept `read.json`, so the next [load] reads it
   * again. A no-op on disk for a build never loaded here. */
  fun invalidate(buildDir: Path) {
    reads.remove(buildDir)
    val outDir = outputDirs[buildDir] ?: return
    // Deletion errors are ignored. Without read.json, readCached returns null even if model.json
    // remains.
    runCatching { Files.deleteIfExists(outDir.resolve("read.json")) }
  }

  /** A hint naming the first Android project whose generated code is missing and the assemble
   * task of its variant (`:app:assembleDebug`). The failure's reason for a failed read; null when
   * nothing is loaded or nothing is missing. */
  fun buildHint(buildDir: Path): String? {
    val read = reads[buildDir] ?: return null
    // A failed read reports its reason instead.
    read.failure?.let {
      return "$it Until then, only the build's own code and the Android SDK can be followed, not its libraries."
    }
    val project =
      androidProjects(read.model)
        .filter { it.variant != null }
        .firstOrNull { read.generated[it.path].let { code -> code == null || code.none } }
        ?: return null
    // variant is non-null here because of the filter above.
    val name = project.variant!!.name
    // For example, variant "debug" gives "assembleDebug". It is cited as ":app:assembleDebug" for
    // project ":app", and as bare "assembleDebug" for the root project ":".
    val task = "assemble${name.replaceFirstChar { it.uppercase() }}"
    val cited = if (project.path == ":") task else "${project.path}:$task"
    return "BuildConfig, R and view bindings are made by the build: build $name once (" +
      "$cited) to follow them."
  }

  /** The variants of the loaded Android projects, the one chosen and the one requested. Null when
   * nothing is loaded, the read failed or there are no variants. */
  fun findVariants(buildDir: Path): AndroidVariants? {
    val read = reads[buildDir] ?: return null
    if (read.failure != null) return null // a failed read offers no variants
    val projects = androidProjects(read.model)
    // A variant shared by several projects is listed once.
    val variants = projects.flatMap { it.variants }.distinct()
    if (variants.isEmpty()) return null
    val requested = read.model.requested
    // The requested variant when a project has it selected, else the first project's selection.
    val chosen =
      if (requested != null && projects.any { it.variant?.name == requested }) requested
      else projects.firstNotNullOfOrNull { it.variant?.name }
    return AndroidVariants(variants, chosen, requested)
  }

  // Sorting is stable, so projects with equal variant counts keep their model order.
  private fun androidProjects(model: GradleModel): List<GradleModelProject> {
    val android = model.projects.filter { it.android }
    // Applications when there are any, busiest project first.
    return android
      .filter { it.application }
      .ifEmpty { android }
      .sortedByDescending { it.variants.size }
  }

  private suspend fun readGradle(buildDir: Path, outDir: Path, variant: String?): AndroidRead {
    val modelPath = outDir.resolve("model.json")
    var failed: GradleModelResult.Failed? = null
    val result: GradleModelResult =
      try {
        val task = notifier.begin(Work("android-model", "Android build model", buildDir.toString()))
        try {
          val fetched = gradle.fetchModel(buildDir, modelPath, variant)
          if (fetched is GradleModelResult.Failed) {
            failed = fetched
            // error() throws IllegalStateException so the task is marked failed with a described
            // reason. The outer catch then returns the Failed result kept in failed, not a new
            // one.
            error(fetched.reason)
          }
          task.info("Read with Gradle")
          fetched
        } catch (cancelled: CancellationException) {
          task.cancel()
          throw cancelled
        } catch (cancelled: InterruptedException) {
          task.cancel()
          throw cancelled
        } catch (ex: Throwable) {
          task.fail(ErrorTranslator.describe(ex))
          throw ex
        }
      } catch (cancelled: CancellationException) {
        // CancellationException is an IllegalStateException: never turn it into a failed read.
        throw cancelled
      } catch (ex: IllegalStateException) {
        // Any other IllegalStateException from the fetch also becomes a failed read, its reason
        // translated from the exception's message. Other throwables propagate to the caller.
        failed ?: GradleModelResult.Failed(BuildErrorTranslator.describeSyncFailure(ex.message.orEmpty()))
      }
    return runInterruptible(Dispatchers.IO) { storeResult(result, buildDir, outDir, variant) }
  }

  private fun storeResult(
    result: GradleModelResult,
    buildDir: Path,
    outDir: Path,
    variant: String?,
  ): AndroidRead {
    val (model, failure) =
      when (result) {
        is GradleModelResult.Read -> result.model to null
        is GradleModelResult.Failed ->
          BuildSkipRules.skipModel(buildDir, sdk.findLatestPlatform(buildDir), result.javaHome) to
            result.reason
      }
    // A good read is stamped with the model's own inputs. A failed read has none, so it is stamped
    // with the build files from watchedFiles, and editing any of them makes it stale.
    val stamp = (if (failure == null) model.inputs else watchedFiles(buildDir, model)).stampOf()
    Files.createDirectories(outDir)
    Files.writeString(
      outDir.resolve("read.json"),
      Json.write(Kept(failure, variant, stamp, model.javaHome)),
    )
    return assembleRead(model, failure, stamp)
  }

  private fun readCached(buildDir: Path, outDir: Path, variant: String?): AndroidRead? {
    val keptPath = outDir.resolve("read.json")
    if (!Files.isRegularFile(keptPath)) return null
    val kept =
      runCatching { Json.mapper.readValue(Files.readString(keptPath), Kept::class.java) }
        .getOrNull() ?: return null
    if (kept.format != 2 || kept.variant != variant) return null
    // Re-stamping the kept keys misses on any changed mtime or size. It also misses when a file
    // goes missing, or when a file stamped "gone" appears.
    if (kept.stamp.keys.stampOf() != kept.stamp) return null
    // A failed read is replayed with a model rebuilt for the SDK's current platform.
    kept.failure?.let {
      return assembleRead(
        BuildSkipRules.skipModel(
          buildDir,
          sdk.findLatestPlatform(buildDir),
          kept.javaHome,
        ),
        it,
        kept.stamp,
      )
    }
    val modelPath = outDir.resolve("model.json")
    if (!Files.isRegularFile(modelPath)) return null
    val model =
      runCatching { Json.mapper.readValue(Files.readString(modelPath), GradleModel::class.java) }
        .getOrNull() ?: return null
    // Both sides are canonicalised. A path that can't be resolved falls back to its absolute
    // normalized form.
    if (
      model.format != GradleModel.FORMAT ||
        // The kept model must be of this very build.
        Path.of(model.root).canonicalPath() != buildDir.canonicalPath()
    )
      return null
    // A kept model whose classpath files are gone is not replayed.
    return if (model.projects.asSequence().flatMap { it.projectFiles() }.distinct().all { Files.exists(Path.of(it)) }) assembleRead(model, null, kept.stamp)
    else null
  }

  private fun GradleModelProject.projectFiles(): Sequence<String> =
    bootClasspath.asSequence() +
      components.asSequence().flatMap { component ->
        component.classpath?.libraries.orEmpty().asSequence().map { it.file }
      }

  // Generated code per Android project; a good read also waits on the generated code that's missing.
  private fun assembleRead(model: GradleModel, failure: String?, stamp: Map<String, String>): AndroidRead {
    val generated =
      model.projects.filter { it.android }.associate { it.path to GeneratedSources.collectGeneratedCode(it) }
    return AndroidRead(
      model = model,
      failure = failure,
      generated = generated,
      awaited =
        if (failure != null) emptyList()
        else
          model.projects
            .filter { it.android }
            .filter { generated[it.path]?.none == true }
            .flatMap { GeneratedSources.getGeneratedDirs(it) },
      stamp = stamp,
    )
  }

  // The build files a failed read depends on: the root's build configuration, the build scripts
  // under gradle/, and each project's own build file.
  private fun watchedFiles(root: Path, model: GradleModel): List<String> {
    val meta =
      listOf(
          "settings.gradle",
          "settings.gradle.kts",
          "build.gradle",
          "build.gradle.kts",
          "gradle.properties",
          "local.properties",
          "gradle/libs.versions.toml",
          "gradle/wrapper/gradle-wrapper.properties",
        )
        .map { root.resolve(it).toString() }
    val gradleDir = root.resolve("gradle")
    val convention =
      if (Files.isDirectory(gradleDir)) {
        // Walks at most three levels below gradle/.
        Files.walk(gradleDir, 3).use { files ->
          files.asSequence().filter { it.isBuildScript() }.map { it.toString() }.toList()
        }
      } else {
        emptyList()
      }
    val modules = model.projects.flatMap { project ->
      listOf("build.gradle", "build.gradle.kts").map { f -> Path.of(project.dir).resolve(f).toString() }
    }
    return (meta + convention + modules).distinct()
  }

  private fun Path.isBuildScript(): Boolean {
    if (!Files.isRegularFile(this)) return false
    val name = fileName.toString()
    return name.endsWith(".gradle") || name.endsWith(".kts") || name.endsWith(".toml")
  }

  // "mtime:size" per file, in insertion order; "gone" for a file that can't be read.
  private fun Collection<String>.stampOf(): Map<String, String> =
    associateWith {
      val path = Path.of(it)
      // Stamps look like "1000:2048": 1000 ms modification time, 2048 bytes. A file that can't be
      // stat'ed is "gone" rather than an error, so its later appearance changes the stamp.
      runCatching { "${Files.getLastModifiedTime(path).toMillis()}:${Files.size(path)}" }
        .getOrDefault("gone")
    }

  private fun Path.canonicalPath() = runCatching { toRealPath() }.getOrDefault(toAbsolutePath().normalize())

  // Also stale once any awaited generated directory exists, so a build that produces R or
  // BuildConfig triggers a reload.
  private fun AndroidRead.isOutdated(): Boolean = stamp.keys.stampOf() != stamp || awaited.any { Files.exists(it) }

  /** What `read.json` keeps of a read: its failure, the variant it was read for, the stamp of the
   * files it depended on and the format. A different [variant] means the read no longer applies. */
  private data class Kept(
    val failure: String? = null,
    val variant: String? = null,
    val stamp: Map<String, String> = emptyMap(),
    // Java home of the read, to rebuild a failed read's model.
    val javaHome: String? = null,
    val format: Int = 2,
  )
}
