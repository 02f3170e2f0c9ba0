/*
 * Turns a Gradle model into the nested maps that are serialized as workspace.json, with modules,
 * project-level libraries and at most one JDK entry. toWorkspaceModel builds a WorkspaceLayout,
 * passing it a directory-existence check, and hands that layout to toProjectModel. toProjectModel
 * derives a single SDK name, which is shared by the sdks list and by the SDK dependency of each
 * non-Android module.
 */
package app.gradle

import com.altatix.languagehost.android.GeneratedCode
import com.altatix.languagehost.android.GradleModel
import com.altatix.languagehost.android.JavaHome
import com.altatix.languagehost.android.WorkspaceLayout
import com.altatix.languagehost.android.WorkspaceModule
import java.nio.file.Files
import java.nio.file.Path

object WorkspaceJsonBuilder {
  fun toWorkspaceModel(
    model: GradleModel,
    generated: Map<String, GeneratedCode>,
    sourceJars: SourceJarLocator,
    javaHome: JavaHome?,
    isExisting: (String) -> Boolean = { Files.isDirectory(Path.of(it)) }
  ): Map<String, Any> {
    val layout = WorkspaceLayoutBuilder.buildLayout(model, generated, sourceJars, isExisting)
    return toProjectModel(layout, javaHome)
  }

  fun toProjectModel(layout: WorkspaceLayout, javaHome: JavaHome?): Map<String, Any> {
    // A null javaHome gives a null name, so neither the sdks list nor any module dependency
    // mentions a JDK.
    val sdkName = javaHome?.let { "jdk-${computeSdkVersion(it)}" }
    return mapOf(
      "modules" to layout.modules.map { module ->
        buildModuleMap(module, sdkName)
      },
      "libraries" to layout.libraries.map { library ->
        mapOf(
          "name" to library.name,
          "level" to "project",
          "type" to "java-imported",
          "roots" to buildList {
            // Every library gets its class root; a SOURCES root is added only when a source jar
            // was located.
            add(mapOf("path" to library.file, "type" to "CLASSES"))
            if (library.sources != null) {
              add(mapOf("path" to library.sources, "type" to "SOURCES"))
            }
          }
        )
      },
      "sdks" to if (javaHome != null && sdkName != null) listOf(buildJdkEntry(sdkName, javaHome)) else emptyList<Any>(),
      "kotlinSettings" to emptyList<Any>(),
      "javaSettings" to emptyList<Any>()
    )
  }

  private fun buildModuleMap(module: WorkspaceModule, sdkName: String?): Map<String, Any> {
    val dependencies = mutableListOf<Map<String, Any>>()
    // Android modules get no JavaSDK dependency even when a JDK is known.
    if (sdkName != null && !module.android) {
      dependencies.add(
        mapOf(
          "type" to "sdk",
          "name" to sdkName,
          "kind" to "JavaSDK"
        )
      )
    }
    // Dependency order is kept as written: SDK first, then the module's own sources, then modules,
    // then libraries.
    dependencies.add(mapOf("type" to "moduleSource"))
    for (modName in module.modules) {
      dependencies.add(
        mapOf(
          "type" to "module",
          "name" to modName,
          "scope" to "compile"
        )
      )
    }
    for (libName in module.libraries) {
      dependencies.add(
        mapOf(
          "type" to "library",
          "name" to libName,
          "scope" to "compile"
        )
      )
    }

    return mapOf(
      "name" to module.name,
      "type" to "JAVA_MODULE",
      "dependencies" to dependencies,
      "contentRoots" to module.folders.map { folder ->
        mapOf(
          "path" to folder.path,
          "sourceRoots" to listOf(
            mapOf(
              "path" to folder.path,
              "type" to if (module.test) "java-test" else "java-source",
              "generated" to folder.generated
            )
          )
        )
      }
    )
  }

  /** Version part of the JDK name, e.g. `21` → `jdk-21`; empty string → `jdk-unknown`. */
  private fun computeSdkVersion(jdk: JavaHome): String = jdk.version.ifEmpty { "unknown" }

  private fun buildJdkEntry(name: String, jdk: JavaHome): Map<String, Any> {
    val classRoots = jdk.modules.map { module ->
      mapOf(
        "url" to "jrt://${jdk.home}!/$module",
        "type" to "classPath"
      )
    }
    // Source roots reuse the same module names inside the sources archive; without sources, only
    // class roots are listed.
    val sourceRoots = if (jdk.sources != null) {
      jdk.modules.map { module ->
        mapOf(
          "url" to "jar://${jdk.sources}!/$module",
          "type" to "sourcePath"
        )
      }
    } else {
      emptyList()
    }

    // roots lists all class roots first, then the source roots.
    return mapOf(
      "name" to name,
      "type" to "JavaSDK",
      "version" to jdk.version,
      "homePath" to jdk.home,
      "roots" to classRoots + sourceRoots,
      "additionalData" to ""
    )
  }
}
