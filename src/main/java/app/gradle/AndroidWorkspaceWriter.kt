/*
 * Builds a workspace.json for the kotlin-lsp backend from the loaded Android Gradle model and
 * places it under android/kotlin in the project. openWorkspace first checks the backend named by
 * the first argument, then loads the model, then builds and serializes the workspace model on the
 * IO dispatcher. The other hooks delegate to the shared AndroidModels instance, as in the
 * resolver.
 */
package app.gradle

import com.altatix.client.Json
import com.altatix.languagehost.WrittenWorkspace
import com.altatix.languagehost.android.AndroidModels
import com.altatix.languagehost.android.AndroidRead
import com.altatix.languagehost.android.JavaHome
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

class AndroidWorkspaceWriter(
  private val models: AndroidModels
) : WorkspaceProvider {
  override suspend fun openWorkspace(project: PathBundle, args: List<String>): WrittenWorkspace? {
    // Only the file name of the first argument is compared, so a path such as /opt/bin/kotlin-lsp
    // matches; an empty argument list returns null.
    val backend = args.firstOrNull()?.let(Path::of)?.fileName?.toString() ?: return null
    if (backend != "kotlin-lsp") return null // only the kotlin-lsp backend gets a workspace.json
    val read = models.load(project.libraryRoot, project.projectRoot.resolve("android")) ?: return null
    return runInterruptible(Dispatchers.IO) {
      val dir = project.projectRoot.resolve("android").resolve("kotlin")
      writeWorkspaceJson(read, dir)
    }
  }

  override suspend fun shouldSkip(path: Path): Boolean = !models.isStale(path)

  override fun findWorkspaceName(path: Path): String? = models.buildHint(path)

  override fun onRemoved(path: Path) {
    models.invalidate(path)
  }

  private fun writeWorkspaceJson(read: AndroidRead, dir: Path): WrittenWorkspace {
    // A missing javaHome keeps this null, which leaves the sdks list empty and gives no module an
    // SDK dependency.
    val javaHome = read.model.javaHome?.let { JavaHome.fromHome(Path.of(it)) }
    val sourceJars = SourceJarLocator(read.model.gradleUserHome?.let(Path::of))
    val model = WorkspaceJsonBuilder.toWorkspaceModel(
      model = read.model,
      generated = read.generated,
      sourceJars = sourceJars,
      javaHome = javaHome
    )
    val json = Json.write(model)
    Files.createDirectories(dir)
    val target = dir.resolve("workspace.json")
    // idempotent rewrite: skip the write when the content is unchanged
    if (Files.isRegularFile(target) && Files.readString(target) == json) {
      // An unchanged file is reported with no written files, so the file keeps its timestamp.
      return WrittenWorkspace(dir)
    }
    // write to a side file first, then move it into place
    val part = dir.resolve("workspace.json.part")
    Files.writeString(part, json)
    // ATOMIC_MOVE means readers see either the old file or the complete new one, never a
    // half-written file; on a file system that cannot move atomically, the move throws instead.
    Files.move(part, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    return WrittenWorkspace(dir, listOf(target))
  }
}
