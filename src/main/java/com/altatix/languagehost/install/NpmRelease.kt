package com.altatix.languagehost.install

import java.net.URI
import java.util.Base64
import java.util.Properties

/**
 * An npm package release: the package, the exact version, and its SHA-512 integrity.
 */
data class NpmRelease(
    val name: String,
    val version: String,
    /** `sha512-` followed by the base64 digest. */
    val integrity: String,
) {
    init {
        // Rejected at construction, so [sha512] never strips another algorithm's prefix.
        require(integrity.startsWith(SHA512)) { "Only a SHA-512 integrity is pinned: $integrity" }
    }
    /** The tarball the registry serves for this version. */
    val url: URI
        get() {
            // A scoped name keeps only its last part in the file name: `@scope/pkg` 1.2.3 gives
            // `.../@scope/pkg/-/pkg-1.2.3.tgz`.
            val basename = name.substringAfterLast('/')
            return URI("https://registry.npmjs.org/$name/-/$basename-$version.tgz")
        }

    /** The raw digest decoded from [integrity]. */
    val sha512: ByteArray get() = Base64.getDecoder().decode(integrity.removePrefix(SHA512))

    companion object {
        private const val SHA512 = "sha512-"

        /** Reads the version and integrity of [name] from `<base>-release.properties`. */
        fun loadRelease(name: String, base: String): NpmRelease {
            val properties = Properties()
            val stream =
                NpmRelease::class.java.getResourceAsStream("$base-release.properties")
                    ?: error(
                        "This build names no $base release: $base-release.properties is missing.",
                    )
            stream.use { properties.load(it) }
            // A missing key gives null from getProperty, which fails here against the non-null
            // parameters.
            return NpmRelease(
                name = name,
                version = properties.getProperty("version"),
                integrity = properties.getProperty("integrity"),
            )
        }
    }
}
