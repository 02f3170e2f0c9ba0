/*
 * Describes one named component with its source paths and an optional classpath.
 */
package com.altatix.languagehost.android

data class GradleModelComponent(
    val name: String = "",
    val sources: List<String> = emptyList(),
    val classpath: GradleModelClasspath? = null,
) {
    /**
     * Any name other than main, including the empty default, counts as test.
     */
    val test: Boolean get() = name != MAIN

    companion object {
        const val MAIN = "main"
    }
}
