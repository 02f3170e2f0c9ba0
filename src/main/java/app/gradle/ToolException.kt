package app.gradle

/**
 * Unchecked failure with a user-facing message, optionally wrapping the cause.
 */
class ToolException(val statusCode: Int, message: String, cause: Throwable? = null) : RuntimeException(message, cause)
