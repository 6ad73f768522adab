/*
 * Checks that the parent class loader can see the layer API entry class, and only then builds and
 * attaches a LayerHost as the MarkerSource. A missing API or any failure while checking or
 * starting gives null, so the runtime carries on without layers. vanished and uninstall accept
 * that null, or any source that is not a LayerHost, and then fall back to a probe that reports
 * nobody vanished or to doing nothing.
 */
package app.fenvevo.mc17.runtime.layers

import app.fenvevo.core.debug
import app.fenvevo.mc17.protocol.MarkerSource
import java.io.File

object LayerBridge {
    private const val ENTRY = "app.fenvevo.api.map.Fenvevo"
    private val NOBODY: (String) -> Boolean = { false }

    fun install(
        parent: ClassLoader,
        version: String,
        dataDirectory: File,
        log: (String) -> Unit,
    ): MarkerSource? {
        try {
            // Passing false skips static initialization, so this only tests whether the class is
            // visible through parent.
            Class.forName(ENTRY, false, parent)
        } catch (missing: ClassNotFoundException) {
            debug(log, "fenvevo: this download has no layer API ($ENTRY);" +
                " no layers will be served"
            )
            return null
        } catch (broken: Throwable) {
            log("fenvevo: could not look for the layer API ($broken);" +
                " no layers will be served"
            )
            return null
        }
        return try {
            LayerHost(version, dataDirectory, log).also { host -> host.attach() }
        } catch (failed: Throwable) {
            log("fenvevo: the layer API is present but would not start ($failed);" +
                " no layers will be served"
            )
            null
        }
    }

    fun vanished(source: MarkerSource?): (String) -> Boolean {
        if (source == null) return NOBODY
        return try {
            (source as? LayerHost)?.vanishProbe() ?: NOBODY
        } catch (failed: Throwable) {
            NOBODY
        }
    }

    fun uninstall(source: MarkerSource?) {
        if (source == null) return
        try {
            (source as? LayerHost)?.detach()
        } catch (_: Throwable) {
        }
    }
}
