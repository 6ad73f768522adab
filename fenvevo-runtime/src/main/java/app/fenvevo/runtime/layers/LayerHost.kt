package app.fenvevo.runtime.layers

import app.fenvevo.api.map.Area
import app.fenvevo.api.map.Circle
import app.fenvevo.api.map.Line
import app.fenvevo.api.map.Fenvevo
import app.fenvevo.api.map.MapWatcher
import app.fenvevo.api.map.Marker
import app.fenvevo.api.map.Point
import app.fenvevo.api.map.Vanished
import app.fenvevo.protocol.MarkerInfo
import app.fenvevo.protocol.MarkerKind
import app.fenvevo.protocol.MarkerLayerInfo
import app.fenvevo.protocol.MarkerSetInfo
import app.fenvevo.protocol.MarkerSource
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Bridges a `MapWatcher` host's layer model to the server's marker surface.
 *
 * A provider publishes layers through `Fenvevo.map()` and calls `mapChanged()` when they
 * change; the next marker request reads the model back and copies it into the agent-owned
 * [MarkerSetInfo] protocol types. A failed read is logged and the last snapshot is served.
 */
class LayerHost(
  /** Version handed to the runtime when attaching. */
  private val runtimeVersion: String,
  /** Directory that may still hold the obsolete layer store. */
  dataDirectory: File,
  private val log: (String) -> Unit,
) : MarkerSource, MapWatcher {
  /** Obsolete layer store; it is only ever deleted, nothing reads it. */
  private val legacyStore = File(dataDirectory, "layers.tsv")

  /** Set when the host reports a change; the next marker request rebuilds the snapshot. */
  private val dirty = AtomicBoolean(true)

  /**
   * Serialises whole rebuilds, claim, read and snapshot write, so concurrent rebuilds never share a
   * revision and an older read never replaces a newer one.
   */
  private val lock = Any()

  /** Current set, handed out as-is until the host next changes. */
  @Volatile private var snapshot = MarkerSetInfo(0L)

  /** Starts at boot time so revisions differ across restarts. */
  private var revision = bootRevision()

  /** Deletes the obsolete layer store and registers this host with the runtime. */
  fun attach() {
    // Best-effort: a file that cannot be deleted is only reported.
    if (legacyStore.exists() && !legacyStore.delete()) {
      log("fenvevo: could not delete obsolete ${legacyStore.name}")
    }
    // Registers this object as the MapWatcher, so the runtime's mapChanged and mapProblem calls
    // land here.
    Fenvevo.attachRuntime(runtimeVersion, this)
  }

  /** Withdraws this host from the runtime. */
  fun detach() {
    Fenvevo.detachRuntime()
  }

  /** Returns a probe asking the runtime whether a name has vanished; false when it cannot tell. */
  fun vanishProbe(): (String) -> Boolean = { name ->
    try {
      // Any failure reads as not vanished.
      Vanished.vanished(name)
    } catch (failed: Throwable) {
      false
    }
  }

  /**
   * Only raises the flag, so several changes between two marker requests cost a single rebuild.
   */
  override fun mapChanged() {
    dirty.set(true)
  }

  override fun mapProblem(message: String, cause: Throwable?) {
    // "fenvevo:"-prefixed lines are the agent's convention for the console.
    log("fenvevo: $message" + if (cause == null) "" else " ($cause)")
  }

  override fun markers(have: Long): MarkerSetInfo {
    rebuildIfDirty()
    val current = snapshot
    // A have of 0 always gets the full set. A matching revision gets an empty unchanged reply
    // instead of the layers again.
    return if (have != 0L && have == current.revision) MarkerSetInfo(current.revision, unchanged = true)
    else current
  }

  /**
   * Rebuilds the snapshot when the flag was raised. The flag drops before the read: a change
   * landing mid-read raises it again and the next request rebuilds, so nothing is lost.
   */
  private fun rebuildIfDirty(): Unit = synchronized(lock) {
    // getAndSet lets exactly one caller claim each raise of the flag; other callers serve the
    // current snapshot.
    if (!dirty.getAndSet(false)) return
    val rebuilt = try {
      read()
    } catch (failed: Throwable) {
      // Serve the last snapshot, but do not lose the request for it.
      dirty.set(true)
      log("fenvevo: could not read the layer model (${failed})")
      return
    }
    // The revision is incremented before use, so the first snapshot is at least 1 and never 0,
    // which markers treats as holding nothing. Booting at 1700000000000 gives a first revision
    // of 1700000000001.
    snapshot = MarkerSetInfo(revision = ++revision, layers = rebuilt)
  }

  /** Translates the loaded host's layer model into the agent-owned protocol types. */
  private fun read(): List<MarkerLayerInfo> = buildList {
    // Within a layer, markers are grouped by kind in this fixed order: points, then areas, lines
    // and circles.
    Fenvevo.map().layers().forEach { layer ->
      val markers = buildList {
        layer.points().forEach { add(point(it)) }
        layer.areas().forEach { add(area(it)) }
        layer.lines().forEach { add(line(it)) }
        layer.circles().forEach { add(circle(it)) }
      }
      add(MarkerLayerInfo(
        id = layer.id(), label = layer.label(), priority = layer.priority(),
        markers = markers,
      ))
    }
  }

  // Fields a primitive does not carry keep MarkerInfo's defaults.

  private fun point(p: Point) = MarkerInfo(
    kind = MarkerKind.POINT, id = p.id(), world = p.world(), label = label(p), detail = p.detail(),
    hasHeight = p.hasHeight(), icon = p.icon(), color = p.color(), x = p.x(), y = p.y(), z = p.z(),
  )

  private fun area(a: Area) = MarkerInfo(
    kind = MarkerKind.AREA, id = a.id(), world = a.world(), label = label(a), detail = a.detail(),
    hasHeight = a.hasHeight(),
    stroke = a.stroke(), strokeWidth = a.strokeWidth(), fill = a.fill(), minY = a.minY(), maxY = a.maxY(),
    xs = a.xs(), zs = a.zs(),
  )

  private fun line(l: Line) = MarkerInfo(
    kind = MarkerKind.LINE, id = l.id(), world = l.world(), label = label(l), detail = l.detail(),
    hasHeight = l.hasHeight(),
    stroke = l.stroke(), strokeWidth = l.strokeWidth(), xs = l.xs(), ys = l.ys(), zs = l.zs(),
  )

  private fun circle(c: Circle) = MarkerInfo(
    kind = MarkerKind.CIRCLE, id = c.id(), world = c.world(), label = label(c), detail = c.detail(),
    hasHeight = c.hasHeight(),
    stroke = c.stroke(), strokeWidth = c.strokeWidth(), fill = c.fill(), x = c.x(), y = c.y(), z = c.z(),
    radiusX = c.radiusX(), radiusZ = c.radiusZ(),
  )

  private fun label(m: Marker): String = m.label()

  private companion object {
    // A clock reading of zero or below falls back to 0, so revisions never start negative.
    fun bootRevision(): Long = System.currentTimeMillis().takeIf { it > 0L } ?: 0L
  }
}
