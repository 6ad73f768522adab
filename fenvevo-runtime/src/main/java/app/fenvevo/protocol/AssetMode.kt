package app.fenvevo.protocol

/**
 * Sent as the second byte of the assets-begin payload, after the status.
 */
object AssetMode {
    /// Just the inventory, no bundle.
    const val INVENTORY = 0

    /// The bundle follows.
    const val BUNDLE = 1
}
