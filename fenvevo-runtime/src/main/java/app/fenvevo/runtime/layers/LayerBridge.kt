package app.fenvevo.runtime.layers

import app.fenvevo.core.debug
import app.fenvevo.protocol.MarkerSource
import java.io.File

/**
 * The bridge between a layer provider and the server's marker surface.
 *
 * [install] first resolves [ENTRY] without initialising it, to see whether the downloaded mod
 * has any layer API at all; only then is a [LayerHost] created and attached. Every entry point
 * catches [Throwable]: a failure here is reported and treated as "no layer API", so losing the
 * marker surface never fails the caller.
 */
object LayerBridge {
  /** The bundled layer API's entry class - present in the downloaded mod only when it has one. */
  private const val ENTRY = "app.fenvevo.api.map.Fenvevo"

  /**
   * Creates the host and attaches it, or returns null when no layers will be served.
   */
  fun install(parent: ClassLoader, version: String, dataDirectory: File, log: (String) -> Unit): MarkerSource? {
    try {
      // Passing false loads the class without running its static initialisers, so the probe alone
      // cannot start the layer API.
      Class.forName(ENTRY, false, parent)
    } catch (missing: ClassNotFoundException) {
      // A download without a layer API is a normal state, so it is reported at the debug level only.
      debug(log, "fenvevo: this download has no layer API ($ENTRY); no layers will be served")
      return null
    } catch (broken: Throwable) {
      // Present but unresolvable: the download is damaged in some way.
      log("fenvevo: could not look for the layer API ($broken); no layers will be served")
      return null
    }

    return try {
      // Attach runs inside the try, so a host whose attach throws is dropped and the caller gets
      // null rather than a half-started host.
      LayerHost(version, dataDirectory, log).also { it.attach() }
    } catch (failed: Throwable) {
      // A host that will not construct or attach must not block the map.
      log("fenvevo: the layer API is present but would not start ($failed); no layers will be served")
      null
    }
  }

  /**
   * Returns a probe telling whether a marker name has vanished; it answers false when there is
   * no layer host or the probe cannot be obtained.
   */
  fun vanished(source: MarkerSource?): (String) -> Boolean {
    if (source == null) return NOBODY
    // A source that is not a LayerHost has no probe and also gets NOBODY.
    return try {
      (source as? LayerHost)?.vanishProbe() ?: NOBODY
    } catch (failed: Throwable) {
      NOBODY
    }
  }

  /**
   * Detaches the layer host from the runtime. A no-op when no layer host was installed; any
   * failure is ignored.
   */
  fun uninstall(source: MarkerSource?) {
    if (source == null) return
    try { (source as? LayerHost)?.detach() } catch (ignored: Throwable) {}
  }

  /**
   * One shared probe that reports no name as vanished.
   */
  private val NOBODY: (String) -> Boolean = { false }
}
