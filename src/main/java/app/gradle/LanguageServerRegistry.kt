/*
 * Lets the host find a file's project root, and exposes one fixed JSON-RPC method descriptor for
 * fetching class file contents.
 */
package app.gradle

import java.nio.file.Path
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.jsonrpc.json.JsonRpcMethod

/** The host's registry of language servers; the host hands it in. */
interface LanguageServerRegistry {
    /** The project root of [file] inside [root]. */
    fun findProjectRoot(file: Path, root: Path): Path

    companion object {
        /**
         * Built once and shared: the descriptor pairs the method name with a String result and a
         * TextDocumentIdentifier parameter.
         */
        private val classFileContents: JsonRpcMethod = JsonRpcMethod.request(
            "java/classFileContents",
            String::class.java,
            TextDocumentIdentifier::class.java,
        )

        /** JDT LS's request for the source of a `jdt:` class file URI. */
        fun getClassFileContentsRequest(): JsonRpcMethod = classFileContents
    }
}
