/*
 * Adapts the Fenvevo map API to the MarkerSource protocol. attach registers this object as the
 * runtime watcher. mapChanged only raises a dirty flag, and the next markers poll rebuilds lazily.
 * Each rebuild copies every layer's points, areas, lines and circles into MarkerInfo records and
 * publishes them as one snapshot under a new revision. Pollers pass back the revision they already
 * hold and get a short reply when it is unchanged.
 */
package app.fenvevo.mc17.runtime.layers

import app.fenvevo.api.map.Area
import app.fenvevo.api.map.Circle
import app.fenvevo.api.map.Layer
import app.fenvevo.api.map.Line
import app.fenvevo.api.map.Fenvevo
import app.fenvevo.api.map.MapWatcher
import app.fenvevo.api.map.Marker
import app.fenvevo.api.map.Point
import app.fenvevo.api.map.Vanished
import app.fenvevo.mc17.protocol.MarkerInfo
import app.fenvevo.mc17.protocol.MarkerKind
import app.fenvevo.mc17.protocol.MarkerLayerInfo
import app.fenvevo.mc17.protocol.MarkerSetInfo
import app.fenvevo.mc17.protocol.MarkerSource
import java.io.File
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean

class LayerHost(
    private val runtimeVersion: String,
    dataDirectory: File,
    private val log: (String) -> Unit,
) : MarkerSource, MapWatcher {
    private val legacyStore = File(dataDirectory, "layers.tsv")
    /**
     * Starts true so the first markers call builds a snapshot.
     */
    private val dirty = AtomicBoolean(true)
    private val lock = Any()
    /**
     * Placeholder at revision 0 until the first successful rebuild replaces it.
     */
    @Volatile private var snapshot = MarkerSetInfo(0L)
    /**
     * Published revisions are this seed plus at least 1, so they are never 0, which markers treats
     * as a caller holding nothing.
     */
    private var revision = bootRevision()

    fun attach() {
        // A failed delete is only logged, and attaching goes ahead.
        if (legacyStore.exists() && !legacyStore.delete()) {
            log("fenvevo: could not delete obsolete ${legacyStore.name}")
        }
        Fenvevo.attachRuntime(runtimeVersion, this)
    }

    fun detach() = Fenvevo.detachRuntime()

    /**
     * Any error from the lookup counts as not vanished, so one failing lookup cannot break the
     * caller.
     */
    fun vanishProbe(): (String) -> Boolean = { name ->
        try {
            Vanished.vanished(name)
        } catch (failed: Throwable) {
            false
        }
    }

    override fun mapChanged() {
        dirty.set(true)
    }

    override fun mapProblem(message: String, cause: Throwable?) {
        log("fenvevo: $message" + if (cause == null) "" else " ($cause)")
    }

    override fun markers(have: Long): MarkerSetInfo {
        rebuildIfDirty()
        val current = snapshot
        // For example, a caller holding 1700000000001 while the snapshot is still at 1700000000001
        // gets MarkerSetInfo(1700000000001, true) instead of the layer list. A caller sending 0
        // always gets the full snapshot.
        if (have != 0L && have == current.revision) {
            return MarkerSetInfo(current.revision, true)
        }
        return current
    }

    // The lock spans the claim, the read and the write, so an older read never replaces a newer
    // one under a higher revision.
    private fun rebuildIfDirty(): Unit = synchronized(lock) {
        // The flag is cleared before reading, so a mapChanged that arrives during the read sets it
        // again and forces another rebuild on the next poll.
        if (!dirty.getAndSet(false)) return
        val rebuilt = try {
            read()
        } catch (failed: Throwable) {
            // The flag is raised again so the next poll retries, and the previous snapshot keeps
            // being served.
            dirty.set(true)
            log("fenvevo: could not read the layer model ($failed)")
            return
        }
        // snapshot is volatile, so markers reads it without the lock.
        revision += 1
        snapshot = MarkerSetInfo(revision = revision, layers = rebuilt)
    }

    private fun read(): List<MarkerLayerInfo> {
        val out = ArrayList<MarkerLayerInfo>()
        for (layer in Fenvevo.map().layers()) {
            val markers = ArrayList<MarkerInfo>()
            // Within a layer, markers are ordered by kind: points, then areas, lines and circles.
            for (p in layer.points()) markers.add(point(p))
            for (a in layer.areas()) markers.add(area(a))
            for (l in layer.lines()) markers.add(line(l))
            for (c in layer.circles()) markers.add(circle(c))
            out.add(MarkerLayerInfo(layer.id(), layer.label(), layer.priority(), markers))
        }
        return out
    }

    private fun point(p: Point) = MarkerInfo(
        kind = MarkerKind.POINT, id = p.id(), world = p.world(), label = label(p),
        detail = p.detail(), hasHeight = p.hasHeight(), icon = p.icon(), color = p.color(),
        x = p.x(), y = p.y(), z = p.z(),
    )

    private fun area(a: Area) = MarkerInfo(
        kind = MarkerKind.AREA, id = a.id(), world = a.world(), label = label(a),
        detail = a.detail(), hasHeight = a.hasHeight(),
        stroke = a.stroke(), strokeWidth = a.strokeWidth(), fill = a.fill(),
        minY = a.minY(), maxY = a.maxY(),
        xs = a.xs(), zs = a.zs(),
    )

    private fun line(l: Line) = MarkerInfo(
        kind = MarkerKind.LINE, id = l.id(), world = l.world(), label = label(l),
        detail = l.detail(), hasHeight = l.hasHeight(),
        stroke = l.stroke(), strokeWidth = l.strokeWidth(),
        xs = l.xs(), ys = l.ys(), zs = l.zs(),
    )

    private fun circle(c: Circle) = MarkerInfo(
        kind = MarkerKind.CIRCLE, id = c.id(), world = c.world(), label = label(c),
        detail = c.detail(), hasHeight = c.hasHeight(),
        stroke = c.stroke(), strokeWidth = c.strokeWidth(), fill = c.fill(),
        x = c.x(), y = c.y(), z = c.z(), radiusX = c.radiusX(), radiusZ = c.radiusZ(),
    )

    private fun label(m: Marker): String = m.label()

    private companion object {
        /** Starting revision: the current wall-clock time, never negative. */
        fun bootRevision(): Long = System.currentTimeMillis().coerceAtLeast(0L)
    }
}
