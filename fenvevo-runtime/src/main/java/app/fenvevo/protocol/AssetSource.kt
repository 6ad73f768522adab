package app.fenvevo.protocol

import java.io.IOException
import java.security.NoSuchAlgorithmException

/**
 * Supplies the server's assets on request.
 *
 * Two modes: **inventory** (no bundle) and **bundle** for the streamed data
 * of the requested namespaces.
 */
interface AssetSource {
    /** Resource inventory (mode INVENTORY). */
    @Throws(NoSuchAlgorithmException::class)
    fun inventory(): AssetInventory

    /**
     * Stream the bundle to the joiner (mode BUNDLE). May return a bundle that
     * refuses with a reason. Returns null when there is nothing to send.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun bundle(namespaces: List<String>): AssetBundle?
}
