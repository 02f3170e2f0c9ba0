package app.gradle

import java.nio.file.Path
import kotlin.time.Duration
import org.eclipse.lsp4j.Diagnostic
import org.eclipse.lsp4j.jsonrpc.json.JsonRpcMethod

/**
 * Immutable configuration for a language server.
 *
 * @property id Server identifier
 * @property displayName Human-readable server name, and the default override string for unmapped file types
 * @property extensionMap Maps file extensions to language server overrides
 * @property installHint How to install the server, shown when it is not installed
 * @property argumentsProvider Function that builds CLI arguments from project metadata
 * @property settingsProvider Function that provides settings from project metadata
 * @property settingsMapProvider Function that provides a settings map from project metadata
 * @property rpcMethods Custom RPC methods for server-specific protocol extensions
 * @property retryPolicy Configuration for retry behavior
 * @property priority Priority among the servers of a file
 * @property timeout Request timeout duration
 * @property requestHandler Handler for custom requests, given the client and a URI
 * @property pathResolver Resolves a file path given a second path
 * @property optionsProvider Custom options for the server
 * @property entryFormatter Formats a path and identifier into an entry label; returns null for nothing
 * @property pathLabeler Formats a path into a label; returns null for nothing
 * @property diagnosticFilter Returns true for diagnostics to suppress
 * @property projectLoader Optional function that prepares the project at the given path.
 */
class ServerConfig(
    val id: String,
    val displayName: String,
    val extensionMap: Map<String, String>,
    val installHint: String,
    val argumentsProvider: (PathBundle) -> List<String>?,
    val settingsProvider: (PathBundle) -> Any? = { null },
    val settingsMapProvider: (PathBundle) -> Map<String, Any?> = { emptyMap() },
    val rpcMethods: List<JsonRpcMethod> = emptyList(),
    val retryPolicy: RetryPolicy = RetryPolicy(),
    val priority: Int = 3,
    val timeout: Duration = Duration.ZERO,
    val requestHandler: (suspend (LanguageClient, String) -> String?)? = null,
    val pathResolver: (Path, Path) -> Path? = { filePath, _ -> filePath },
    val optionsProvider: (PathBundle) -> Any? = { null },
    val entryFormatter: (filePath: Path, identifier: String) -> String? =
        { _, _ -> null },
    val pathLabeler: (Path) -> String? = { null },
    val diagnosticFilter: (Diagnostic) -> Boolean = { _ -> false },
    val projectLoader: ((Path) -> Installable)? = null,
    val workspaceSettings: BuildInfoSource = BuildInfoSource.impl,
    val ignoredNames: List<String> = extensionMap.values.distinct(),
    val aliasMap: Map<String, String> = emptyMap(),
    val enabled: Boolean = false,
    val pathFilter: (Path) -> Boolean = { true },
    val extensionRules: ModelSession? = null,
    private val overrideMap: Map<String, String> = emptyMap(),
    val fallbackConfig: ArchiveConfig? = null,
    val projectScoped: Boolean = false,
    val requiresCompanionServer: Boolean = false,
) {
    fun findMapping(key: String): String? {
        val normalized = normalizeKey(key)

        // The primary extensionMap wins, and fallbackConfig is consulted only when it has no entry
        // for the normalized extension.
        return extensionMap[normalized]
            ?: fallbackConfig?.mappings?.get(normalized)
    }

    // Checks extensionMap only; a key mapped solely by fallbackConfig returns false here.
    fun hasMapping(key: String): Boolean =
        normalizeKey(key) in extensionMap

    fun hasFallbackMapping(key: String): Boolean {
        val normalized = normalizeKey(key)

        // A missing fallbackConfig or mappings counts as no mapping.
        return fallbackConfig?.mappings?.containsKey(normalized) == true
    }

    // Takes the text after the last '/', then after the last '.', lowercased: "src/Main.KT" gives
    // "kt", "archive.tar.gz" gives "gz", and a name with no dot, such as "Makefile", gives "".
    private fun normalizeKey(key: String): String {
        return key.substringAfterLast('/', key)
            .substringAfterLast('.', "")
            .lowercase()
    }

    /** Get an override value for a given key, falling back to default */
    fun getOverrideOrDefault(key: String): String {
        // Looks up the key exactly as given, without extension normalization.
        return overrideMap[key] ?: displayName
    }

    // overrideMap is keyed here by the mapped value from findMapping, not by the file extension.
    fun resolveOverride(key: String): String {
        val normalized = findMapping(key)

        // Unmapped keys never consult overrideMap.
        if (normalized == null) {
            return displayName
        }

        return overrideMap[normalized] ?: displayName
    }
}
