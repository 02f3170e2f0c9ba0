package app.gradle

/**
 * Turns Gradle's sync errors into one sentence the user should act on.
 */
object BuildErrorTranslator {

    /**
     * The error lines of a sync failure, reduced to a single plain-English sentence. The
     * "What went wrong" section is inspected, or the whole message when there is none.
     */
    fun describeSyncFailure(message: String): String {
        // An empty or missing "What went wrong" section falls back to the whole message.
        val reason = extractWhatWentWrong(message).ifEmpty { message }
        // Checks are case-sensitive substrings tried in order. A reason that mentions both sdk.dir
        // and local.properties gets the SDK sentence.
        return when {
            "SDK location not found" in reason ||
                "ANDROID_HOME" in reason ||
                "sdk.dir" in reason ->
                "Gradle cannot find the Android SDK: set sdk.dir in local.properties, or ANDROID_HOME, to where the SDK is installed."

            "local.properties" in reason ->
                "The build needs a local.properties file it does not have (it is not kept in the repository): copy it from a teammate or create it with what the build asks for."

            "Unsupported class file major version" in reason ||
                "incompatible with the Java version" in reason ||
                "requires Java" in reason ||
                "Android Gradle plugin requires" in reason ->
                "Gradle cannot run this build on the chosen JDK: pick another JDK in the Gradle panel's Status."

            "Could not resolve" in reason ||
                "Could not GET" in reason ||
                "Could not HEAD" in reason ||
                "Could not download" in reason ->
                "Some of the build's plugins or libraries could not be downloaded: check the network or the repositories it uses."

            else -> "Gradle could not configure the build: run Sync in the Gradle panel to see why."
        }
    }

    /** The lines under "What went wrong", trimmed, or an empty string when Gradle printed none. */
    fun extractWhatWentWrong(message: String): String {
        val lines = message.lines()
        // The header is matched after trimming, so indented output still counts.
        val start = lines.indexOfFirst { it.trim() == "* What went wrong:" }
        if (start < 0) return ""
        // For "* What went wrong:\nA\nB\n* Try:" this returns "A\nB". A header on the last line
        // gives an empty string.
        return lines
            .subList(start + 1, lines.size)
            .takeWhile { !it.startsWith("* ") }
            .joinToString("\n")
            .trim()
    }
}
