package app.gradle

/**
 * Unchecked failure with a user-facing message and the status code that describes it (409 when
 * something it needs is missing, 502 when what arrived is wrong, 503 when the network failed),
 * optionally wrapping the cause.
 */
class ToolException(val statusCode: Int, message: String, cause: Throwable? = null) : RuntimeException(message, cause)
