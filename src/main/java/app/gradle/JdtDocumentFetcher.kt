package app.gradle

import org.eclipse.lsp4j.TextDocumentIdentifier

/** Requests document contents for jdt: URIs through the client; other URIs yield null. */
val jdtDocumentFetcher: suspend (LanguageClient, String) -> String? = { client, uri ->
    if (!uri.startsWith("jdt:")) null
    else client.request(
        LanguageServerRegistry.getClassFileContentsRequest(),
        TextDocumentIdentifier(uri),
    )
}
