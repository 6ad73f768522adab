package app.fenvevo.mc17.protocol

import kotlin.math.min

// A MARKERS request carries the client's `have` value; the reply begins with a status byte
// ([MarkerStatus]) and a flags byte, followed by the revision.

/** Set: the marker declares a vertex height and its `y` is on the wire. */
const val MARKER_FLAG_HEIGHT = 0x01

/** Set: the marker set exceeds a cap and was cut short. */
const val MARKER_FLAG_TRUNCATED = 0x01

fun encodeMarkersRequest(have: Long): ByteArray = PayloadWriter().i64(have).build()

fun decodeMarkersRequest(b: ByteArray): Long {
    val r = PayloadReader(b)
    val have = r.i64()
    r.end()
    return have
}

/**
 * Encodes one MARKERS reply. An [MarkerSetInfo.unchanged] set answers with the status, a zero
 * flags byte and the revision; otherwise the layers and markers pack into the body, cut to the
 * caps (a layer count over 256 carries the first 256 and sets the truncated flag, markers
 * accumulate against both 50 000 and a 768 KiB byte budget) with the emitted-layer count
 * rewritten to the kept set. A marker that overflows either cap sets the truncated flag: its
 * layer is written with the markers kept so far and no later layer follows, so a later, smaller
 * marker never rides on after a dropped one.
 */
fun encodeMarkers(set: MarkerSetInfo): ByteArray {
    // An unchanged reply always sends a zero flags byte, so set.truncated is not carried here.
    if (set.unchanged) {
        return PayloadWriter()
            .u8(MarkerStatus.UNCHANGED)
            .u8(0)
            .i64(set.revision)
            .build()
    }
    // The 256 cap matches decodeMarkers, which rejects a larger layer count, and keeps u16(kept)
    // at most 256.
    val layers = if (set.layers.size > Protocol.MAX_MARKER_LAYERS) {
        set.layers.subList(0, Protocol.MAX_MARKER_LAYERS)
    } else {
        set.layers
    }
    val body = PayloadWriter()
    // Set when a cap clips this reply. A truncated flag already set by the source, or layers past
    // 256, carry through to the flags byte without stopping the loop.
    var truncated = false
    var written = 0
    var kept = 0
    // Counts only encoded marker bytes. Layer ids, labels, priorities and counts fall outside the
    // budget.
    var bytes = 0
    for (layer in layers) {
        val entry = PayloadWriter()
            .str(layer.id)
            .str(layer.label)
            .i32(layer.priority)
        val list = PayloadWriter()
        var count = 0
        for (marker in layer.markers) {
            // Checked before encoding, so marker 50 001 is never built. written spans all layers.
            if (written >= Protocol.MAX_MARKERS) {
                truncated = true
                break
            }
            // Each marker is encoded on its own first, so its exact size can be tested against the
            // budget before it joins the list.
            val item = PayloadWriter()
            writeMarker(item, marker)
            val encoded = item.build()
            // 786432 is 768 × 1024. For example, at 786 000 bytes a 500-byte marker stops the run,
            // even if a smaller later one would fit.
            if (bytes + encoded.size > Protocol.MAX_MARKER_BYTES) {
                truncated = true
                break
            }
            list.bytes(encoded)
            bytes += encoded.size
            written++
            count++
        }
        // The count is known only after the loop. It is 0 when the layer's first marker already
        // overflowed.
        entry.i32(count)
        entry.bytes(list.build())
        body.bytes(entry.build())
        // The layer counts even when truncation left it empty, so kept always matches the entries
        // in body.
        kept++
        if (truncated) break
    }
    return PayloadWriter()
        .u8(MarkerStatus.CURRENT)
        .u8(if (truncated || set.truncated || layers.size < set.layers.size) MARKER_FLAG_TRUNCATED else 0)
        .i64(set.revision)
        .u16(kept)
        .bytes(body.build())
        .build()
}

private fun writeMarker(w: PayloadWriter, m: MarkerInfo) {
    w.u8(m.kind.wire)
    // This is the per-marker flags byte. The reply's truncated bit lives in a separate byte, which
    // is why both flags can be 0x01.
    w.u8(if (m.hasHeight) MARKER_FLAG_HEIGHT else 0)
    w.str(m.id)
    w.str(m.world)
    w.str(m.label)
    w.str(m.detail)
    // Field order per kind must mirror readMarker exactly; nothing on the wire marks where a
    // marker ends.
    when (m.kind) {
        MarkerKind.POINT -> w.str(m.icon).str(m.color).f64(m.x).f64(m.y).f64(m.z)
        MarkerKind.AREA -> {
            w.str(m.stroke).u8(m.strokeWidth).str(m.fill).f64(m.minY).f64(m.maxY)
            // Areas never write vertex heights, even with hasHeight set, and readMarker reads them
            // without heights too.
            writeVertices(w, m.xs, m.ys, m.zs, withHeight = false)
        }
        MarkerKind.LINE -> {
            w.str(m.stroke).u8(m.strokeWidth)
            writeVertices(w, m.xs, m.ys, m.zs, withHeight = m.hasHeight)
        }
        MarkerKind.CIRCLE ->
            w.str(m.stroke).u8(m.strokeWidth).str(m.fill)
                .f64(m.x).f64(m.y).f64(m.z).f64(m.radiusX).f64(m.radiusZ)
    }
}

private fun writeVertices(
    w: PayloadWriter,
    xs: DoubleArray,
    ys: DoubleArray,
    zs: DoubleArray,
    withHeight: Boolean,
) {
    // Mismatched arrays send only as many corners as the shortest one. ys counts only when heights
    // are written.
    var n = min(xs.size, zs.size)
    if (withHeight) n = min(n, ys.size)
    // Capped at 4096 vertices, the decoder's limit.
    n = min(n, Protocol.MAX_MARKER_VERTICES)
    // n is at most 4096 here, so it fits the u16 count.
    w.u16(n)
    for (i in 0 until n) {
        w.f64(xs[i])
        if (withHeight) w.f64(ys[i])
        w.f64(zs[i])
    }
}

fun decodeMarkers(b: ByteArray): MarkerSetInfo {
    val r = PayloadReader(b)
    val status = r.u8()
    val flags = r.u8()
    val revision = r.i64()
    // Unknown bits are rejected before the status is looked at, so UNCHANGED replies are checked
    // too.
    if (flags and MARKER_FLAG_TRUNCATED.inv() != 0) {
        throw ProtocolException(
            "MARKERS sets unknown flag bits 0x${Integer.toHexString(flags)}",
        )
    }
    val truncated = flags and MARKER_FLAG_TRUNCATED != 0
    if (status == MarkerStatus.UNCHANGED) {
        r.end()
        // truncated still comes from the flags byte here, although encodeMarkers sends 0 for
        // unchanged.
        return MarkerSetInfo(revision, unchanged = true, truncated = truncated)
    }
    if (status != MarkerStatus.CURRENT) {
        throw ProtocolException("MARKERS carries status $status, want 0 or 1")
    }
    val layerCount = r.u16()
    if (layerCount > Protocol.MAX_MARKER_LAYERS) {
        throw ProtocolException(
            "MARKERS carries $layerCount layers, over the ${Protocol.MAX_MARKER_LAYERS} limit",
        )
    }
    // Each layer needs at least 12 bytes: two string lengths, priority and marker count. A large
    // declared count therefore cannot pre-size past what the payload holds.
    val layers = ArrayList<MarkerLayerInfo>(
        min(layerCount, r.remaining() / Protocol.MIN_MARKER_LAYER_BYTES + 1),
    )
    var total = 0
    repeat(layerCount) {
        val id = r.strMax(Protocol.MAX_MARKER_ID_LEN, "MARKERS layer id")
        val label = r.strMax(Protocol.MAX_MARKER_LABEL_LEN, "MARKERS layer label")
        val priority = r.i32()
        // This is read as a signed i32, so a negative count is rejected below.
        val markerCount = r.i32()
        if (markerCount < 0) {
            throw ProtocolException("MARKERS layer '$id' declares $markerCount markers")
        }
        // The 50 000 cap spans all layers, matching the encoder's written counter.
        total += markerCount
        if (total > Protocol.MAX_MARKERS) {
            throw ProtocolException("MARKERS carries more than the ${Protocol.MAX_MARKERS} marker limit")
        }
        // Each marker is at least 10 bytes: kind, flags and four string lengths.
        val markers = ArrayList<MarkerInfo>(
            min(markerCount, r.remaining() / Protocol.MIN_MARKER_BYTES + 1),
        )
        repeat(markerCount) {
            markers.add(readMarker(r))
        }
        layers.add(MarkerLayerInfo(id, label, priority, markers))
    }
    // Bytes left after the last layer fail the reply.
    r.end()
    return MarkerSetInfo(revision, unchanged = false, truncated = truncated, layers = layers)
}

private fun readMarker(r: PayloadReader): MarkerInfo {
    val kind = MarkerKind.of(r.u8())
    val flags = r.u8()
    // Only the height bit is defined in a marker's flags byte.
    if (flags and MARKER_FLAG_HEIGHT.inv() != 0) {
        throw ProtocolException(
            "a MARKERS entry sets unknown flag bits 0x${Integer.toHexString(flags)}",
        )
    }
    val hasHeight = flags and MARKER_FLAG_HEIGHT != 0
    val id = r.strMax(Protocol.MAX_MARKER_ID_LEN, "MARKERS marker id")
    val world = r.strMax(Protocol.MAX_MARKER_WORLD_LEN, "MARKERS marker world")
    val label = r.strMax(Protocol.MAX_MARKER_LABEL_LEN, "MARKERS marker label")
    val detail = r.strMax(Protocol.MAX_MARKER_DETAIL_LEN, "MARKERS marker detail")
    return when (kind) {
        MarkerKind.POINT -> MarkerInfo(
            kind, id, world, label, detail, hasHeight = hasHeight,
            icon = r.strMax(Protocol.MAX_MARKER_ICON_LEN, "MARKERS marker icon"),
            color = r.strMax(Protocol.MAX_MARKER_COLOR_LEN, "MARKERS marker colour"),
            x = r.f64(), y = r.f64(), z = r.f64(),
        )
        MarkerKind.AREA -> {
            val stroke = r.strMax(Protocol.MAX_MARKER_COLOR_LEN, "MARKERS area stroke")
            val strokeWidth = r.u8()
            val fill = r.strMax(Protocol.MAX_MARKER_COLOR_LEN, "MARKERS area fill")
            val minY = r.f64()
            val maxY = r.f64()
            // Areas read no vertex heights whatever hasHeight says, mirroring writeMarker.
            val (xs, ys, zs) = readVertices(r, withHeight = false)
            MarkerInfo(
                kind, id, world, label, detail, hasHeight = hasHeight,
                stroke = stroke, strokeWidth = strokeWidth, fill = fill,
                minY = minY, maxY = maxY, xs = xs, ys = ys, zs = zs,
            )
        }
        MarkerKind.LINE -> {
            val stroke = r.strMax(Protocol.MAX_MARKER_COLOR_LEN, "MARKERS line stroke")
            val strokeWidth = r.u8()
            val (xs, ys, zs) = readVertices(r, withHeight = hasHeight)
            MarkerInfo(
                kind, id, world, label, detail, hasHeight = hasHeight,
                stroke = stroke, strokeWidth = strokeWidth, xs = xs, ys = ys, zs = zs,
            )
        }
        MarkerKind.CIRCLE ->
            MarkerInfo(
                kind, id, world, label, detail, hasHeight = hasHeight,
                stroke = r.strMax(Protocol.MAX_MARKER_COLOR_LEN, "MARKERS circle stroke"),
                strokeWidth = r.u8(),
                fill = r.strMax(Protocol.MAX_MARKER_COLOR_LEN, "MARKERS circle fill"),
                x = r.f64(), y = r.f64(), z = r.f64(),
                radiusX = r.f64(), radiusZ = r.f64(),
            )
    }
}

private fun readVertices(
    r: PayloadReader,
    withHeight: Boolean,
): Array<DoubleArray> {
    val n = r.u16()
    if (n > Protocol.MAX_MARKER_VERTICES) {
        throw ProtocolException("a MARKERS shape carries $n corners, over the ${Protocol.MAX_MARKER_VERTICES} limit")
    }
    val bytesPerVertex = if (withHeight) 24 else 16
    // At most 4096 × 24 = 98 304 bytes, so the product stays in Int range. The check runs before
    // any array is allocated.
    if (n * bytesPerVertex > r.remaining()) {
        throw ProtocolException("a MARKERS shape claims $n corners the payload cannot hold")
    }
    val xs = DoubleArray(n)
    // Without heights, ys stays the shared empty array.
    val ys = if (withHeight) DoubleArray(n) else MarkerInfo.EMPTY
    val zs = DoubleArray(n)
    for (i in 0 until n) {
        xs[i] = r.f64()
        if (withHeight) ys[i] = r.f64()
        zs[i] = r.f64()
    }
    return arrayOf(xs, ys, zs)
}
