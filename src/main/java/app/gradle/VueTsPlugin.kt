/*
 * Relays tsserver/request messages to the server built by serverProvider and answers with a
 * tsserver/response notification. The message is parsed into a sequence, a command and an optional
 * body, which are passed as typescript.tsserverRequest arguments, and the response's body is sent
 * back. A missing server or a LanguageServerFailure still sends a reply, with a null result.
 */
package app.gradle

import com.altatix.languageserver.LanguageServerFailure
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

internal class VueTsPlugin(
  private val serverProvider: () -> ServerConfig
) : ModelSession {

  override fun supportsModel(method: String): Boolean = method == "tsserver/request"

  override suspend fun executeWithContext(
    method: String,
    message: Any?,
    client: LanguageClient,
    startServer: suspend (ServerConfig) -> LanguageClient?
  ) {
    // Unparseable messages get no reply at all.
    val request = parseMessage(message) ?: return
    val (sequence, command, body) = request

    val result = try {
      val server = startServer(serverProvider())
      val response = server?.executeCommand(command = "typescript.tsserverRequest", arguments = listOf(command, body))
      response?.let(::extractBody)
    } catch (error: LanguageServerFailure) {
      System.err.println("Vue: TypeScript could not answer $command: $error")
      null
    }

    client.notify(method = "tsserver/response", params = listOf(listOf(sequence, result)))
  }

  // The request may arrive wrapped in a single-element array.
  private fun parseMessage(message: Any?): Triple<JsonElement, String, JsonElement?>? {
    val outer = message as? JsonArray ?: return null
    // Unwraps only a lone nested array: [[7, "quickinfo", {}]] becomes its inner array, while [7,
    // "quickinfo"] is used as is.
    val payload = (outer.firstOrNull() as? JsonArray)?.takeIf { outer.size() == 1 } ?: outer
    if (payload.size() < 2) return null
    val commandElement = payload[1]
    if (!commandElement.isJsonPrimitive) return null
    return Triple(payload[0], commandElement.asString, elementAt(payload, 2))
  }

  /**
   * Handles both a decoded Map and a Gson JsonObject; any other type gives null.
   */
  private fun extractBody(response: Any): Any? = when (response) {
    is Map<*, *> -> response["body"]
    is JsonObject -> response["body"]
    else -> null
  }

  private fun elementAt(array: JsonArray, index: Int): JsonElement? =
    if (index < array.size()) array[index] else null
}
