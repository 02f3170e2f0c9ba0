package app.gradle

/**
 * The failure for an install that cannot proceed — a missing prerequisite, or an artifact that did
 * not build into something runnable — with the status code that describes it.
 */
class ToolException2(val statusCode: Int, override val message: String) : RuntimeException(message)
