package app.gradle

import com.altatix.client.Json
import com.altatix.languagehost.web.SchemaIndex
import com.altatix.languagehost.web.ShippedSchema
import java.nio.file.DirectoryNotEmptyException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Comparator

/** Materializes the JSON schemas this build ships as files, and maps the documents they describe. */
object SchemaUnpacker {
    /**
     * Every schema this build ships, unpacked as plain files under [dir] at
     * `dir/<first 16 hex digits of the SHA-256 of index.json>/`, each checked against the bundled
     * `index.json`, which is written beside them.
     *
     * The files land in a temp directory inside [dir] and reach the final directory with one atomic
     * move, so a reader sees a complete set or no directory at all. A directory that already holds
     * `index.json` is returned as is.
     */
    fun unpackSchemas(dir: Path): Path {
        val index = readResource("index.json")
        // Keyed by the first 16 hex digits of the index's digest. Since the index lists every
        // file's SHA-256, changing any shipped schema changes the directory name, and an old
        // unpack is never reused.
        val keyed = dir.resolve(sha256Hex(index).take(16))
        // index.json is written last in staging, so its presence means the whole set arrived.
        if (Files.isRegularFile(keyed.resolve("index.json"))) return keyed
        Files.createDirectories(dir)
        // Staged inside `dir`, then moved into place in one step.
        val staging = Files.createTempDirectory(dir, ".unpacking-")
        try {
            for (entry in Json.mapper.readValue(index, SchemaIndex::class.java).schemas) {
                val bytes = readResource(entry.file)
                // A mismatch throws, and the finally block removes the partial staging directory.
                check(sha256Hex(bytes) == entry.sha256) { "The shipped ${entry.file} is not the file its SHA-256 names." }
                // normalize() collapses `..` before the check below. For example, `a/../../x`
                // becomes `x` one level above staging, which startsWith rejects.
                val target = staging.resolve(entry.file).normalize()
                // Keeps an entry name from writing outside the staging directory.
                check(target.startsWith(staging)) { "The shipped ${entry.file} would be written outside its folder." }
                Files.createDirectories(target.parent)
                Files.write(target, bytes)
            }
            // Written after every schema file, so it marks a complete set.
            Files.write(staging.resolve("index.json"), index)
            try {
                Files.move(staging, keyed, StandardCopyOption.ATOMIC_MOVE)
            } catch (_: FileAlreadyExistsException) {
                // Another unpack moved its directory there first; the name is keyed by the same content.
            } catch (_: DirectoryNotEmptyException) {
                // Another unpack moved its directory there first; the name is keyed by the same content.
            }
        } finally {
            // Runs on every path. After a successful move, staging is gone. After a lost race or a
            // failed check, it still holds files.
            deleteRecursively(staging)
        }
        return keyed
    }

    /**
     * The JSON language server's schema mappings: a `fileMatch` entry per shipped schema that has
     * file patterns, then a `url` entry per URL each shipped schema is known by, all pointing at the
     * schema files unpacked under [dir].
     */
    fun buildSchemaAssociations(dir: Path): List<Map<String, Any>> {
        val shipped = readIndex().schemas
        val fileMatch = shipped
            .filter { it.fileMatch.isNotEmpty() }
            .map { mapOf("fileMatch" to it.fileMatch, "url" to schemaUri(dir, it)) }
        val byUrl = shipped.flatMap { schema ->
            expandSchemaUrls(schema.url).map { url ->
                // A document declaring this URL as its `$schema` gets the local file.
                mapOf("url" to url, "schema" to mapOf("\$ref" to schemaUri(dir, schema)))
            }
        }
        // fileMatch entries always come before the URL entries.
        return fileMatch + byUrl
    }

    /** The URLs the schema [url] names may be declared under: its schemaStore spellings, or the URL itself and its known aliases. */
    fun expandSchemaUrls(url: String): List<String> {
        val file = schemaStoreHosts.firstNotNullOfOrNull {
            url.removePrefix("https://$it/").takeIf { rest -> rest != url }
        } ?: return listOf(url) + schemaAliases[url].orEmpty()
        // `tsconfig.json` gives `tsconfig.json` and `tsconfig`, so six URLs in all. distinct()
        // drops the duplicate when the name has no `.json` suffix.
        val names = listOf(file, file.removeSuffix(".json")).distinct()
        return names.map { "https://www.schemastore.org/$it" } +
            names.map { "https://json.schemastore.org/$it" } +
            names.map { "http://json.schemastore.org/$it" }
    }

    private val schemaStoreHosts = listOf("www.schemastore.org", "json.schemastore.org")

    // Other URLs that name the same document as a shipped schema's URL.
    private val schemaAliases = mapOf(
        "https://turborepo.org/schema.json" to listOf("https://turbo.build/schema.json", "https://turborepo.com/schema.json"),
    )

    private fun schemaUri(dir: Path, schema: ShippedSchema): String = dir.resolve(schema.file).toUri().toString()

    fun readIndex(): SchemaIndex = Json.mapper.readValue(readResource("index.json"), SchemaIndex::class.java)

    /** A shipped schema resource's bytes. */
    fun readResource(name: String): ByteArray =
        checkNotNull(SchemaUnpacker::class.java.classLoader.getResourceAsStream("com/altatix/languagehost/web/schemas/$name")) {
            "This build ships no $name among its JSON schemas."
        }.use { it.readBytes() }

    /**
     * Lowercase hex, two digits per byte, 64 characters. The index's sha256 values must match this
     * form exactly.
     */
    private fun sha256Hex(data: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }

    private fun deleteRecursively(root: Path) {
        if (!Files.exists(root)) return
        // Reverse order visits children before their parents, so each directory is empty when it
        // is deleted.
        Files.walk(root).use { paths -> paths.sorted(Comparator.reverseOrder()).forEach { Files.deleteIfExists(it) } }
    }
}
