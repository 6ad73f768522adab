/*
 * Supplies an asset inventory and, for a list of namespaces, a bundle or null.
 */
package app.fenvevo.mc17.protocol

import app.fenvevo.protocol.AssetBundle
import app.fenvevo.protocol.AssetInventory

interface AssetSource {
    fun inventory(): AssetInventory
    fun bundle(namespaces: List<String>): AssetBundle?
}
