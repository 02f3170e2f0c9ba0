/*
 * Gathers the build-generated source folders and the R class jar for a project's selected variant,
 * all under its build directory. collectGeneratedCode keeps only those candidate folders that
 * exist, in list order, and adds at most one R.jar. getGeneratedDirs returns the buildConfig
 * folder and the R class jar folders without checking that they exist. Both share the
 * rClassJarTypes list, and both return empty results when the project has no variant.
 */
package app.gradle

import com.altatix.languagehost.android.AndroidVariant
import com.altatix.languagehost.android.GeneratedCode
import com.altatix.languagehost.android.GradleModelProject
import java.nio.file.Files
import java.nio.file.Path

object GeneratedSources {
    fun collectGeneratedCode(project: GradleModelProject): GeneratedCode {
        val variant = project.variant ?: return GeneratedCode()
        val buildDir = Path.of(project.buildDir)
        val generatedDir = buildDir.resolve("generated")
        // The source/ paths are keyed by variant.folder, while the intermediate output paths use
        // variant.name, and these two values may differ.
        val dirCandidates = listOf(
            "source/buildConfig/${variant.folder}",
            "source/navigation-args/${variant.folder}",
            "source/aidl/${variant.folder}",
            "source/r/${variant.folder}",
            "aidl_source_output_dir/${variant.name}/out",
            "data_binding_base_class_source_out/${variant.name}/out",
            "ap_generated_sources/${variant.name}/out",
            "ksp/${variant.name}/java",
            "ksp/${variant.name}/kotlin",
            "source/kapt/${variant.name}",
            "source/kaptKotlin/${variant.name}",
        )
        val generatedRoots = dirCandidates
            .map { generatedDir.resolve(it) }
            .filter { Files.isDirectory(it) }
            .map { it.toString() }

        val intermediatesDir = buildDir.resolve("intermediates")
        // First R.jar found within three levels below an existing R class jar directory.
        val rJar = rClassJarTypes
            .asSequence()
            .map { intermediatesDir.resolve(it).resolve(variant.name) }
            .filter { Files.isDirectory(it) }
            .firstNotNullOfOrNull { dir ->
                Files.walk(dir, 3).use { stream ->
                    stream.filter { it.fileName.toString() == "R.jar" && Files.isRegularFile(it) }.findFirst().orElse(null)
                }
            }
        // The jar list holds either zero or one entry, since the search stops at the first R.jar
        // found.
        return GeneratedCode(generatedRoots, listOfNotNull(rJar?.toString()))
    }

    /**
     * Unlike collectGeneratedCode, this returns the directories themselves rather than any R.jar
     * inside them.
     */
    fun getGeneratedDirs(project: GradleModelProject): List<Path> {
        val variant = project.variant ?: return emptyList()
        val buildDir = Path.of(project.buildDir)
        val buildConfigDir = buildDir.resolve("generated/source/buildConfig/${variant.folder}")
        val resourceDirs = rClassJarTypes.map { dirType ->
            buildDir.resolve("intermediates").resolve(dirType).resolve(variant.name)
        }
        return listOf(buildConfigDir) + resourceDirs
    }

    /**
     * The order of this list sets which directory's R.jar collectGeneratedCode prefers when
     * several exist.
     */
    private val rClassJarTypes = listOf(
        "compile_and_runtime_not_namespaced_r_class_jar",
        "compile_r_class_jar",
        "compile_only_not_namespaced_r_class_jar",
    )

}
