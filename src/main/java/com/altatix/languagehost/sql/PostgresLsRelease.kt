package com.altatix.languagehost.sql

import java.net.URI
import java.util.Properties

/**
 * The pinned [postgres-language-server](https://github.com/supabase-community/postgres-language-server)
 * release the SQL language server downloads: its version and the SHA-256 of each target's download.
 */
data class PostgresLsRelease(
    /** The pinned release version. */
    val version: String,
    /** The pinned SHA-256 of each release download, keyed by the [TARGETS] triple. */
    val sha256: Map<String, String>,
) {
    /** The HTTPS URL of the release download for a target, from [TARGETS]. */
    fun url(target: String): URI =
        URI(
            "https://github.com/supabase-community/postgres-language-server/releases/download/" +
                "$version/postgres-language-server_$target",
        )

    companion object {
        /** The release targets this bridge downloads, one per supported platform. */
        val TARGETS: List<String> =
            listOf(
                "aarch64-apple-darwin",
                "x86_64-apple-darwin",
                "x86_64-unknown-linux-gnu",
                "aarch64-unknown-linux-gnu",
            )

        /** JVM [os] / [arch] to the release target triple, or `null` where there is no release for it. */
        fun targetTriple(
            os: String,
            arch: String,
        ): String? {
            // Matching is by prefix, so "Mac OS X" and "Linux" both map.
            val osName = os.lowercase()
            // An unknown arch returns null before the OS is looked at. For example ("Mac OS X",
            // "arm64") gives "aarch64-apple-darwin", and ("Linux", "ppc64le") gives null.
            val archName =
                when (arch.lowercase()) {
                    "x86_64", "amd64" -> "x86_64"
                    "aarch64", "arm64" -> "aarch64"
                    else -> return null
                }
            // Windows and other systems get null, since no target is listed for them.
            return when {
                osName.startsWith("mac") || osName.startsWith("darwin") -> "$archName-apple-darwin"
                osName.startsWith("linux") -> "$archName-unknown-linux-gnu"
                else -> null
            }
        }

        /** The pinned release, read from `postgres-ls-release.properties` on the classpath. */
        fun loadRelease(): PostgresLsRelease {
            val props = Properties()
            (PostgresLsRelease::class.java.getResourceAsStream("postgres-ls-release.properties")
                ?: error("This build names no postgres-language-server release: postgres-ls-release.properties is missing."))
                .use(props::load)
            // A missing `version` key fails here, because the platform-typed value is checked
            // against the non-null `String`.
            val version: String = props.getProperty("version")
            // Keys are exactly the TARGETS triples. Other keys in the file are ignored.
            val sha256 = TARGETS.associateWith(props::getProperty)
            return PostgresLsRelease(version, sha256)
        }
    }
}
