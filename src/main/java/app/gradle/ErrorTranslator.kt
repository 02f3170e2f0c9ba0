package app.gradle

/** Says why something failed, in one line. */
object ErrorTranslator {
    /** The first line of [throwable]'s message, or its type when it has none. */
    fun describe(throwable: Throwable): String =
        throwable.message?.lineSequence()?.firstOrNull { it.isNotBlank() }?.trim()
            ?: throwable.javaClass.simpleName
}
