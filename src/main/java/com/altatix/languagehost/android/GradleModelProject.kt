/*
 * Describes one Gradle project as read from a model: its path, name and directories, Android
 * variant data, boot classpath, components and any error for this project.
 */
package com.altatix.languagehost.android

data class GradleModelProject(
    val path: String = "",
    val name: String = "",
    val dir: String = "",
    val buildDir: String = "",
    val kind: String? = null,
    val variant: AndroidVariant? = null,
    val variants: List<String> = emptyList(),
    val application: Boolean = false,
    val bootClasspath: List<String> = emptyList(),
    val components: List<GradleModelComponent> = emptyList(),
    val error: String? = null,
) {
    /**
     * True only when kind is exactly android; a null kind gives false.
     */
    val android: Boolean get() = kind == ANDROID

    companion object {
        const val ANDROID = "android"
    }
}
