/*
 * Helpers for the tests: build .tar.gz and .zip archives in memory, take a SHA-256 digest, serve
 * fixed bytes from a local HTTP server for the length of a block, write plain files and executable
 * shell scripts under a folder, and get the status code from a thrown ToolException.
 */
package app.gradle

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream
import org.junit.jupiter.api.assertThrows

/** A .tar.gz holding [files] (name to content), each with the Unix [mode]. */
fun tarGz(vararg files: Pair<String, String>, mode: Int = TarArchiveEntry.DEFAULT_FILE_MODE): ByteArray {
    val bytes = ByteArrayOutputStream()
    // Closing the tar stream through use writes the tar and gzip trailers, so the bytes are read
    // only after the block ends; reading them inside it would give a truncated archive.
    TarArchiveOutputStream(GzipCompressorOutputStream(bytes)).use { tar ->
        for ((name, text) in files) {
            val data = text.toByteArray()
            // The size must be set before writing because the tar header records it, and the
            // stream refuses to take more bytes than were declared.
            tar.putArchiveEntry(TarArchiveEntry(name).apply { size = data.size.toLong(); this.mode = mode })
            tar.write(data)
            tar.closeArchiveEntry()
        }
    }
    return bytes.toByteArray()
}

/**
 * A .zip holding [files] (name to content), with no Unix mode on its entries.
 */
fun zip(vararg files: Pair<String, String>): ByteArray {
    val bytes = ByteArrayOutputStream()
    ZipOutputStream(bytes).use { zip ->
        for ((name, text) in files) {
            // putNextEntry closes the previous entry, so no closeEntry call is needed.
            zip.putNextEntry(ZipEntry(name))
            zip.write(text.toByteArray())
        }
    }
    return bytes.toByteArray()
}

fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)

/** Serves [body] at every path on 127.0.0.1 while [block] runs, and gives it the URL. */
fun <T> serving(body: ByteArray, block: (URI) -> T): T {
    // Port 0 lets the system pick a free port, which is read back from server.address, so tests
    // running side by side don't clash.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    // The context at "/" matches every path, so the "/file" in the URL is only a name; an empty
    // body is sent with length 0, which HttpServer treats as chunked with no data.
    server.createContext("/") { exchange ->
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
    server.start()
    try {
        return block(URI("http://127.0.0.1:${server.address.port}/file"))
    } finally {
        // This runs even when block throws, so no test leaves the port bound.
        server.stop(0)
    }
}

/** Writes [text] to [path] under this folder, making the folders it needs. */
fun Path.file(path: String, text: String = ""): Path {
    val file = resolve(path)
    Files.createDirectories(file.parent)
    Files.writeString(file, text)
    return file
}

/** An executable file at [path] under this folder. */
fun Path.executable(path: String): Path = file(path, "#!/bin/sh").also { it.toFile().setExecutable(true) }

/** An executable shell script named [name] in [dir]. */
fun script(dir: Path, name: String, body: String): Path {
    Files.createDirectories(dir)
    val file = dir.resolve(name)
    // The shebang makes the file run under /bin/sh when it is executed directly.
    Files.writeString(file, "#!/bin/sh\n$body\n")
    file.toFile().setExecutable(true)
    return file
}

/** The status code of the [ToolException] that [block] throws. */
fun refusal(block: suspend () -> Unit): Int = assertThrows<ToolException> { runBlocking { block() } }.statusCode
