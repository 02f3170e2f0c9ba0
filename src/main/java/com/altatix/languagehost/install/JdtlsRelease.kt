/*
 * Holds a release's version, build and expected SHA-256 digest, with the download URI built from
 * version and build unless one is passed in.
 */
package com.altatix.languagehost.install

import java.net.URI
import java.util.Properties

/**
 * The Eclipse JDT Language Server release this build provisions, as named by
 * the bundled jdtls-release.properties resource.
 */
data class JdtlsRelease(
    val version: String,
    val build: String,
    val sha256: String,
    val url: URI = URI(
        "https://download.eclipse.org/jdtls/milestones/$version/" +
            "jdt-language-server-$version-$build.tar.gz",
    ),
) {
    companion object {
        fun readBundledRelease(): JdtlsRelease {
            val properties = Properties()
            // The relative resource name is resolved in JdtlsRelease's own package; if it is
            // absent, the ?.use chain yields null and error throws IllegalStateException.
            JdtlsRelease::class.java
                .getResourceAsStream("jdtls-release.properties")
                ?.use { properties.load(it) }
                ?: error("This build names no Java language server release: jdtls-release.properties is missing.")
            // An absent key makes getProperty return null, which fails here with a
            // NullPointerException because these parameters are non-null String.
            return JdtlsRelease(
                version = properties.getProperty("version"),
                build = properties.getProperty("build"),
                sha256 = properties.getProperty("sha256"),
            )
        }
    }
}
