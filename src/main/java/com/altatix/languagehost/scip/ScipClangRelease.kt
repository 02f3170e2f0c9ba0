package com.altatix.languagehost.scip

import java.net.URI
import java.util.Properties

/**
 * The scip-clang release this build names, read from
 * `scip-clang-release.properties`.
 */
data class ScipClangRelease(
    val version: String,
    /**
     * The SHA-256 digest of each release asset, keyed by the asset's file name.
     */
    val sha256: Map<String, String>,
) {
    /**
     * The download URL Sourcegraph publishes [asset] under in this release.
     */
    fun url(asset: String): URI = URI("https://github.com/sourcegraph/scip-clang/releases/download/v$version/$asset")

    companion object {
        /**
         * The scip-clang build for [os] and [arch], named as the release names it:
         * `scip-clang-arm64-darwin` for Apple Silicon, `scip-clang-x86_64-linux` for
         * x86-64 Linux.
         *
         * @return the asset's file name, or `null` where there is no build for the host.
         */
        fun pickAsset(
            os: String,
            arch: String,
        ): String? {
            // Only the OS name is lowercased, so "Mac OS X" matches "mac"; arch is compared
            // exactly as given.
            val name = os.lowercase()
            // Any arch containing aarch64 or arm64 counts as ARM, while x86-64 must be exactly
            // amd64 or x86_64.
            val armish = "aarch64" in arch || "arm64" in arch
            val x64 = arch == "amd64" || arch == "x86_64"
            return when {
                "mac" in name && armish -> MAC_ARM
                "linux" in name && x64 -> LINUX_X64
                else -> null
            }
        }

        // The properties file resolves relative to this class's package, and a missing file throws
        // IllegalStateException.
        fun loadRelease(): ScipClangRelease {
            val properties = Properties()
            val stream =
                ScipClangRelease::class.java.getResourceAsStream("scip-clang-release.properties")
                    ?: error("This build names no scip-clang release: scip-clang-release.properties is missing.")
            stream.use(properties::load)

            // Digests are read only for the two known assets, each under its asset name as the
            // property key.
            return ScipClangRelease(
                version = properties.getProperty("version"),
                sha256 = listOf(MAC_ARM, LINUX_X64).associateWith { properties.getProperty(it) },
            )
        }

        /**
         * The release asset names of the two scip-clang builds: Apple Silicon macOS
         * and x86-64 Linux.
         */
        const val MAC_ARM = "scip-clang-arm64-darwin"
        const val LINUX_X64 = "scip-clang-x86_64-linux"
    }
}
