package app.gradle

internal class RelayForwarder(
    private val receiver: WorkspaceStore,
) : (String, Boolean) -> Unit {

    override fun invoke(p1: String, p2: Boolean) {
        // Passes both arguments to d unchanged and in order.
        receiver.d(p1, p2)
    }
}
