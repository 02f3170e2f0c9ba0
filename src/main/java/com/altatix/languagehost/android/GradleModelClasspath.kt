package com.altatix.languagehost.android

/** A resolved classpath: the project modules and the libraries on it. */
data class GradleModelClasspath(
    val modules: List<String> = emptyList(),
    val libraries: List<GradleModelLibrary> = emptyList(),
    /** Coordinates Gradle could not provide. */
    val unresolved: List<String> = emptyList(),
)
