/*
 * Lists JSON schema associations, Biome entries first and then Nx ones, for schema files that
 * NodeModuleLocator.findUpwards resolves from root. Each map holds a url plus either a fileMatch
 * list or an inline $ref schema. Any lookup that doesn't yield a regular file is skipped, so the
 * result can be empty.
 */
package app.gradle

import com.altatix.client.Json
import java.nio.file.Files
import java.nio.file.Path

internal object JsonSchemaMappings {
  private val configFileNames = listOf("biome.json", "biome.jsonc", ".biome.json", ".biome.jsonc")

  fun collectSchemas(root: Path): List<Map<String, Any?>> = biomeSchemas(root) + nxSchemas(root)

  private fun biomeSchemas(root: Path): List<Map<String, Any?>> {
    val schemaPath = NodeModuleLocator.findUpwards(root, "@biomejs/biome/configuration_schema.json")
      ?.takeIf { Files.isRegularFile(it) } ?: return emptyList()
    val schemaUrl = schemaPath.toUri().toString()
    // The version comes from the package.json beside the schema; any read or parse failure, or a
    // blank value, gives null and omits the second entry.
    val version = runCatching {
      Json.mapper.readTree(Files.readAllBytes(schemaPath.resolveSibling("package.json"))).path("version").asString()
    }.getOrNull()?.takeIf(String::isNotBlank)
    return buildList {
      add(mapOf("fileMatch" to configFileNames, "url" to schemaUrl))
      version?.let {
        // Maps the versioned public URL, e.g. .../schemas/1.9.0/schema.json, to a schema that only
        // $refs the local file.
        add(
          mapOf(
            "url" to "https://biomejs.dev/schemas/$it/schema.json",
            "schema" to mapOf("\$ref" to schemaUrl)
          )
        )
      }
    }
  }

  private fun nxSchemas(root: Path): List<Map<String, Any?>> = listOf(
    "nx.json" to "nx-schema.json",
    "project.json" to "project-schema.json"
  ).mapNotNull { (fileMatch, schemaPath) ->
    NodeModuleLocator.findUpwards(root, "nx/schemas/$schemaPath")
      ?.takeIf { Files.isRegularFile(it) }
      ?.let { mapOf("fileMatch" to listOf(fileMatch), "url" to it.toUri().toString()) }
  }
}
