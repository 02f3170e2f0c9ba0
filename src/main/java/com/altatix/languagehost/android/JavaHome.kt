package com.altatix.languagehost.android

import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties

/** A Java installation, read from its own `release` file. */
data class JavaHome(
    /** The `JAVA_HOME` to use. */
    val home: String,
    /** The installation's version. */
    val version: String,
    /** The modules its `release` file declares, in order. */
    val modules: List<String>,
    /** The JDK's own `lib/src.zip`, where it has one. */
    val sources: String?
) {
    companion object {
        /**
         * The installation at [home], or null when its `release` file is missing,
         * unreadable or declares no modules.
         */
        fun fromHome(home: Path): JavaHome? {
            val releaseFile = home.resolve("release")
            if (!Files.isRegularFile(releaseFile)) return null

            val release = Properties()
            // A malformed or unreadable `release` file makes `fromHome` return null rather than
            // throw.
            runCatching { Files.newBufferedReader(releaseFile).use { release.load(it) } }.onFailure { return null }

            // `MODULES` is space-separated, and blanks are dropped so doubled spaces give no empty
            // names: `"java.base  java.logging"` gives `[java.base, java.logging]`.
            val modules = release.getReleaseValue("MODULES")
                ?.split(' ')
                ?.filter { it.isNotBlank() }
                .orEmpty()
            // Without a `MODULES` entry this is not treated as an installation.
            if (modules.isEmpty()) return null

            val sources = home.resolve("lib").resolve("src.zip").takeIf { Files.isRegularFile(it) }
            // The version is empty, not null, when `JAVA_VERSION` is absent.
            return JavaHome(
                home = home.toString(),
                version = release.getReleaseValue("JAVA_VERSION").orEmpty(),
                modules = modules,
                sources = sources?.toString()
            )
        }

        /**
         * A `release` value's clean form.
         *
         * `properties.getProperty` keeps the quotes around a value, so
         * `MODULES="java.base java.logging"` must be trimmed then unquoted.
         */
        private fun Properties.getReleaseValue(key: String): String? =
            getProperty(key)?.trim()?.removeSurrounding("\"")
    }
}
