package com.altatix.languagehost.scip

import java.net.URI
import java.util.Properties

/**
 * The pinned scip-java release: its [version], the [sha256] digest the download is verified
 * against, and the [url] it is downloaded from.
 *
 * The coordinates live in `scip-java-release.properties` beside this class.
 */
data class ScipJavaRelease(
  val version: String,
  val sha256: String,
  val url: URI =
    URI("https://github.com/scip-code/scip-java/releases/download/v$version/scip-java-v$version"),
) {

  companion object {
    /** Reads the pinned coordinates from the jar's resources. */
    fun loadBundled(): ScipJavaRelease {
      val props = Properties()
      // use returns Unit once loading finishes, so null here means only that the resource is
      // missing.
      checkNotNull(ScipJavaRelease::class.java.getResourceAsStream("scip-java-release.properties")?.use(props::load)) {
        "This build names no scip-java release: scip-java-release.properties is missing."
      }
      // A missing key fails here. The url follows from version; for example, 1.2.3 gives
      // …/v1.2.3/scip-java-v1.2.3.
      return ScipJavaRelease(version = props.getProperty("version"), sha256 = props.getProperty("sha256"))
    }
  }
}
