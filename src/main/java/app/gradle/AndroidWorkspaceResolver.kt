/*
 * Loads the Android Gradle model for a project and writes Eclipse project files for it under the
 * project's android/java directory, returning that directory and the written files. The stale
 * check, name lookup and invalidation hooks all delegate to the same AndroidModels instance, so
 * any model state it keeps is shared across these calls.
 */
package app.gradle

import com.altatix.languagehost.WrittenWorkspace
import com.altatix.languagehost.android.AndroidModels
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import java.nio.file.Path

class AndroidWorkspaceResolver(private val models: AndroidModels) : WorkspaceProvider {
  override suspend fun openWorkspace(project: PathBundle, args: List<String>): WrittenWorkspace? {
    // A null load ends the call with no workspace, before any IO work is scheduled.
    val read = models.load(project.libraryRoot, project.projectRoot.resolve("android")) ?: return null
    val path = project.projectRoot.resolve("android").resolve("java")
    // Layout building and file writing touch the disk, so they run on the IO dispatcher, where
    // cancellation interrupts the blocking thread.
    return runInterruptible(Dispatchers.IO) {
      val sourceJars = SourceJarLocator(read.model.gradleUserHome?.let(Path::of))
      val layout = WorkspaceLayoutBuilder.buildLayout(read.model, read.generated, sourceJars)
      val files = EclipseProjectWriter.generateProjectFiles(layout, path)
      WrittenWorkspace(path, files)
    }
  }

  override suspend fun shouldSkip(path: Path): Boolean = !models.isStale(path)

  override fun findWorkspaceName(path: Path): String? = models.buildHint(path)

  override fun onRemoved(path: Path) {
    models.invalidate(path)
  }
}
