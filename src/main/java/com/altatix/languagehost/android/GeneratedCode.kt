package com.altatix.languagehost.android

/**
 * What a module's build generates: [sources] are the generated source directories, [jars] the
 * generated jars.
 */
data class GeneratedCode(val sources: List<String> = emptyList(), val jars: List<String> = emptyList()) {
    /**
     * True only when the build generates neither source directories nor jars.
     */
    val none get() = sources.isEmpty() && jars.isEmpty()
}
