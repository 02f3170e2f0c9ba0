package com.altatix.languagehost.android

/**
 * A selectable Android build: one build type plus one flavor combination, under the key [name],
 * with its [flavors] and combined [flavorName].
 */
data class AndroidVariant(
    val name: String = "",
    val buildType: String? = null,
    val flavorName: String? = null,
    val flavors: List<String> = emptyList(),
) {
    /**
     * The folder path for this variant: the flavor name (if not blank), then the build type,
     * joined by `/`; falls back to [name] when both are missing.
     */
    val folder: String
        get() = listOfNotNull(flavorName?.takeIf { it.isNotBlank() }, buildType).joinToString("/").ifEmpty { name }
}
