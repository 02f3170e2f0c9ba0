/*
 * Adapts a WorkspaceStore into a (String, Boolean) function that forwards each call to its d
 * method.
 */
package app.gradle

internal class RelayForwarder(
    private val receiver: WorkspaceStore,
) : (String, Boolean) -> Unit {

    override fun invoke(key: String, value: Boolean) {
        receiver.d(key, value)
    }
}
