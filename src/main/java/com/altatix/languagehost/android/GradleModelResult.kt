/*
 * Outcome of reading a Gradle model: the model, or a failure reason with an optional Java home.
 */
package com.altatix.languagehost.android

sealed interface GradleModelResult {
    data class Read(val model: GradleModel) : GradleModelResult
    data class Failed(val reason: String, val javaHome: String? = null) : GradleModelResult
}
