package com.altatix.languagehost.groovy

import java.net.URI
import java.util.Properties

/**
 * Which groovy-language-server release this build uses.
 *
 * The server is taken from the groovy-guru vsix published on Open VSX.
 */
data class GroovyLsRelease(
  val version: String,
  /**
   * Expected SHA-256 checksum of the release.
   */
  val sha256: String,
) {
  fun url(): URI {
    // The vsix file name repeats the version, so both path segments change together.
    val file = "DontShaveTheYak.groovy-guru-$version.vsix"
    return URI("https://open-vsx.org/api/DontShaveTheYak/groovy-guru/$version/file/$file")
  }

  companion object {
    /** Path of the server jar inside the vsix. */
    const val ENTRY = "extension/bin/groovy-language-server-all.jar"

    fun fromResources(): GroovyLsRelease {
      val props = Properties()
      // A relative name resolves against this class's package, so the properties file must sit
      // beside it.
      val stream = GroovyLsRelease::class.java.getResourceAsStream("groovy-ls-release.properties")
        ?: error("This build names no groovy-language-server release: groovy-ls-release.properties is missing.")
      stream.use { props.load(it) }
      // A missing key yields null, which fails the non-null constructor parameters instead of
      // building a partial release.
      return GroovyLsRelease(props.getProperty("version"), props.getProperty("sha256"))
    }
  }
}
