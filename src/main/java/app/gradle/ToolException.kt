package app.gradle

/**
 * Unchecked failure with a user-facing message, optionally wrapping the cause.
 */
class ToolException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
