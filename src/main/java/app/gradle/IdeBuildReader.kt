/*
 * Resolves a launcher path to its real location, looks in nearby directories for lib/<jarName>,
 * opens that jar as a zip and parses its first idea/…ApplicationInfo.xml entry for the build date
 * and EAP flag. Only EAP builds get an expiry, the build date plus maxAgeDays. Failures while
 * resolving the path or reading the jar give null instead of an exception.
 */
package app.gradle

import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.zip.ZipFile
import javax.xml.XMLConstants
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * Reads an IDE's build date from the ApplicationInfo.xml inside its platform jar
 * and tells when that build expires.
 */
class IdeBuildReader(
    private val jarName: String,
    private val maxAgeDays: Long = 30,
) : BuildInfoSource {

    override fun getBuildDate(path: Path): Instant? {
        val real = runCatching { path.toRealPath() }.getOrNull() ?: return null
        val dir = siblingDirs(real).firstOrNull { Files.isRegularFile(it.resolve("lib").resolve(jarName)) }
            ?: return null
        val info = runCatching { readBuildInfo(dir.resolve("lib").resolve(jarName)) }.getOrNull()
            ?: return null
        // Only EAP builds get an expiry date.
        if (!info.eap) return null
        // With the default 30 days, 30 × 86,400 = 2,592,000 seconds are added.
        return info.buildDate.plusSeconds(maxAgeDays * 24 * 60 * 60)
    }

    /** Candidate install directories for the launcher: the grandparent's `libexec`, the grandparent and the parent. */
    private fun siblingDirs(launcher: Path): List<Path> {
        val parent = launcher.parent ?: return emptyList()
        val grandParent = parent.parent
        // The order sets precedence: for /opt/ide/bin/launcher, /opt/ide/libexec is tried first,
        // then /opt/ide, then /opt/ide/bin.
        return listOfNotNull(grandParent?.resolve("libexec"), grandParent, parent)
    }

    private class BuildInfo(val buildDate: Instant, val eap: Boolean)

    private fun readBuildInfo(path: Path): BuildInfo? = ZipFile(path.toFile()).use { zip ->
        val entry = zip.entries().asSequence()
            .firstOrNull { it.name.startsWith("idea/") && it.name.endsWith("ApplicationInfo.xml") }
            ?: return@use null
        val document = zip.getInputStream(entry).use { documentBuilder().parse(it) }
        val build = document.getElementsByTagName("build").item(0) as? Element ?: return@use null
        val version = document.getElementsByTagName("version").item(0) as? Element
        val date = build.getAttribute("date")
        /**
         * Other lengths give null here rather than a parse exception.
         */
        if (date.length != 12) return@use null
        /**
         * The build time carries no zone and is read as UTC.
         */
        val parsedBuildDate = LocalDateTime.parse(date, DateTimeFormatter.ofPattern("yyyyMMddHHmm"))
            .toInstant(ZoneOffset.UTC)
        /**
         * A missing version element or eap attribute counts as a non-EAP build.
         */
        BuildInfo(parsedBuildDate, version?.getAttribute("eap") == "true")
    }

    private fun documentBuilder(): DocumentBuilder {
        val factory = DocumentBuilderFactory.newInstance()
        factory.isNamespaceAware = false
        // Secure processing and refusing DOCTYPE declarations keep the parser from expanding
        // entities or loading external DTDs. A document with a DOCTYPE fails to parse, and
        // runCatching in getBuildDate turns that into null.
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true)
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
        return factory.newDocumentBuilder()
    }
}
