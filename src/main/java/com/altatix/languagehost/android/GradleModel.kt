package com.altatix.languagehost.android

/** What one sync hands the session: the build's environment and its projects. */
data class GradleModel(
    val format: Int = 0,
    val root: String = "",
    val gradleUserHome: String? = null,
    val javaHome: String? = null,
    val gradle: String? = null,
    val requested: String? = null,
    val inputs: List<String> = emptyList(),
    val projects: List<GradleModelProject> = emptyList(),
) {
    /**
     * The default format of 0 never equals FORMAT, so a model built without setting format differs
     * from current.
     */
    companion object {
        /** The current model format. */
        const val FORMAT = 2
    }
}
