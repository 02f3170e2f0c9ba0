package app.gradle

/**
 * Inlay-hint settings for TypeScript-family language servers.
 */
object InlayHintConfig {

    /**
     * Native tsserver inlay-hint flags forwarded as `preferences` in
     * the TypeScript language server's init options.
     */
    val inlayHintOptions: Map<String, Any> = mapOf(
        "includeInlayParameterNameHints" to "all",
        "includeInlayParameterNameHintsWhenArgumentMatchesName" to false,
        "includeInlayFunctionParameterTypeHints" to true,
        "includeInlayVariableTypeHints" to true,
        "includeInlayVariableTypeHintsWhenTypeMatchesName" to false,
        "includeInlayFunctionLikeReturnTypeHints" to true,
    )

    /**
     * The same hints in the `inlayHints.*` shape; merged with
     * [inlayHintOptions] in [allInlayHints].
     */
    private val inlayHintTypeSettings: Map<String, Map<String, Any>> = mapOf(
        "parameterNames" to mapOf("enabled" to "all", "suppressWhenArgumentMatchesName" to true),
        "parameterTypes" to mapOf("enabled" to true),
        "variableTypes" to mapOf("enabled" to true, "suppressWhenTypeMatchesName" to true),
        "functionLikeReturnTypes" to mapOf("enabled" to true),
    )

    /**
     * Per-language `{ inlayHints: { … } }` settings combining both flag shapes.
     */
    val allInlayHints: Map<String, Any> = mapOf(
        "typescript" to mapOf("inlayHints" to (inlayHintOptions + inlayHintTypeSettings)),
        "javascript" to mapOf("inlayHints" to (inlayHintOptions + inlayHintTypeSettings)),
        "js/ts" to mapOf("inlayHints" to (inlayHintOptions + inlayHintTypeSettings)),
    )
}
