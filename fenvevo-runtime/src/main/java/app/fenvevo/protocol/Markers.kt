package app.fenvevo.protocol

// MARKERS / MARKERS_REQ codecs. MARKERS_REQ names the revision the client holds.

/** Truncation flag bit on a markers reply; bits 1..7 are reserved and must read as zero. */
const val MARKER_FLAG_TRUNCATED: Int = 0x01
/** Presentation flag bit on a marker entry; bits 1..7 are reserved and must read as zero. */
const val MARKER_FLAG_HEIGHT: Int = 0x01

/** Encodes the revision the client already holds ([have]). */
fun encodeMarkersRequest(have: Long): ByteArray = PayloadWriter().i64(have).build()

/** Decodes a MARKERS_REQ payload; returns the held revision. */
fun decodeMarkersRequest(b: ByteArray): Long {
    // The request payload is exactly one i64, and end() rejects anything after it.
    val r = PayloadReader(b)
    val have = r.i64()
    r.end()
    return have
}

/**
 * Encodes a marker set into a MARKERS reply. When [MarkerSetInfo.unchanged] the
 * layer list is ignored and a short reply is written. Otherwise layers are
 * written in [MarkerSetInfo.layers] order and the reply is clipped to the layer,
 * marker and byte budgets; dropping a layer or a marker sets the truncated flag.
 */
fun encodeMarkers(set: MarkerSetInfo): ByteArray {
    if (set.unchanged) {
        // The short reply is status 1, flags 0 and the revision, 10 bytes in all. The decoder
        // reads nothing further for status 1.
        return PayloadWriter().u8(MarkerStatus.UNCHANGED).u8(0).i64(set.revision).build()
    }
    // Layers past the cap are never written, so the count always passes the decoder's layer limit.
    val layers = if (set.layers.size > Protocol.MAX_MARKER_LAYERS) set.layers.subList(0, Protocol.MAX_MARKER_LAYERS) else set.layers
    val layersBytes = PayloadWriter()
    // Set when a budget clips this reply; a set already clipped upstream, or cut to the layer cap,
    // is flagged below without stopping the loop.
    var truncated = false
    var writtenLayers = 0
    var totalMarkers = 0
    var totalBytes = 0
    for (layer in layers) {
        val layerBytes = PayloadWriter()
            .str(layer.id)
            .str(layer.label)
            .i32(layer.priority)
        val entries = PayloadWriter()
        var inLayer = 0
        for (m in layer.markers) {
            // Checked before encoding, so the reply never holds more than MAX_MARKERS in total,
            // which the decoder would reject.
            if (totalMarkers >= Protocol.MAX_MARKERS) { truncated = true; break }
            val mw = PayloadWriter()
            writeMarker(mw, m)
            // The entry is built in its own buffer so its size is known before it is committed.
            val entry = mw.build()
            // The budget counts only marker entries, not layer or reply headers. The first marker
            // that would overrun it is dropped along with every marker after it.
            if (totalBytes + entry.size > Protocol.MAX_MARKER_BYTES) { truncated = true; break }
            entries.bytes(entry)
            totalBytes += entry.size
            inLayer++
            totalMarkers++
        }
        // A clipped layer is still written with the markers that fit.
        layerBytes.i32(inLayer).bytes(entries.build())
        layersBytes.bytes(layerBytes.build())
        writtenLayers++
        if (truncated) break
    }
    val flags = (if (truncated || set.truncated || layers.size < set.layers.size) MARKER_FLAG_TRUNCATED else 0)
    return PayloadWriter()
        .u8(MarkerStatus.CURRENT)
        .u8(flags)
        .i64(set.revision)
        .u16(writtenLayers)
        .bytes(layersBytes.build())
        .build()
}

/** Writes one marker entry's shared header then its kind block. */
private fun writeMarker(w: PayloadWriter, m: MarkerInfo) {
    // Header field order must match readMarker field for field.
    w.u8(m.kind.wire)
    w.u8(if (m.hasHeight) MARKER_FLAG_HEIGHT else 0)
    w.str(m.id).str(m.world).str(m.label).str(m.detail)
    when (m.kind) {
        MarkerKind.POINT -> w.str(m.icon).str(m.color).f64(m.x).f64(m.y).f64(m.z)
        MarkerKind.AREA -> {
            // u8 keeps only the low 8 bits of strokeWidth.
            w.str(m.stroke).u8(m.strokeWidth).str(m.fill).f64(m.minY).f64(m.maxY)
            // Area corners never carry Y. The height span travels as minY/maxY instead.
            writeVertices(w, m.xs, m.ys, m.zs, false)
        }
        MarkerKind.LINE -> {
            w.str(m.stroke).u8(m.strokeWidth)
            // Line corners carry Y only when hasHeight is set, the same flag readMarker passes to
            // readVertices.
            writeVertices(w, m.xs, m.ys, m.zs, m.hasHeight)
        }
        MarkerKind.CIRCLE ->
            w.str(m.stroke).u8(m.strokeWidth).str(m.fill).f64(m.x).f64(m.y).f64(m.z).f64(m.radiusX).f64(m.radiusZ)
    }
}

/** Writes a corner count then each corner's X (and Y when [withHeight]) then Z. */
private fun writeVertices(w: PayloadWriter, xs: DoubleArray, ys: DoubleArray, zs: DoubleArray, withHeight: Boolean) {
    // Uses the shortest array so no index runs past an end. For example, 5 xs and 4 zs write 4
    // corners.
    var n = minOf(xs.size, zs.size)
    if (withHeight) n = minOf(n, ys.size)
    // Clipped to the cap the decoder enforces.
    if (n > Protocol.MAX_MARKER_VERTICES) n = Protocol.MAX_MARKER_VERTICES
    w.u16(n)
    for (i in 0 until n) {
        w.f64(xs[i])
        if (withHeight) w.f64(ys[i])
        w.f64(zs[i])
    }
}

/** Decodes a MARKERS reply payload. */
fun decodeMarkers(b: ByteArray): MarkerSetInfo {
    val r = PayloadReader(b)
    val status = r.u8()
    val flags = r.u8()
    val revision = r.i64()
    // Reserved bits are refused before status is looked at, so this applies to the unchanged reply
    // too.
    if (flags and MARKER_FLAG_TRUNCATED.inv() != 0)
        throw ProtocolException("MARKERS sets unknown flag bits 0x" + Integer.toHexString(flags))
    val truncated = flags and MARKER_FLAG_TRUNCATED != 0

    if (status == MarkerStatus.UNCHANGED) {
        r.end()
        return MarkerSetInfo(revision, true, truncated)
    }
    if (status != MarkerStatus.CURRENT)
        throw ProtocolException("MARKERS carries status $status, want 0 or 1")

    val nLayers = r.u16()
    if (nLayers > Protocol.MAX_MARKER_LAYERS)
        throw ProtocolException("MARKERS carries $nLayers layers, over the ${Protocol.MAX_MARKER_LAYERS} limit")

    var totalMarkers = 0
    // Capacity is bounded by what the remaining bytes could hold. With 120 bytes left that is at
    // most 120/12+1 = 11 slots, whatever nLayers claims.
    val layers = ArrayList<MarkerLayerInfo>(minOf(nLayers, r.remaining() / Protocol.MIN_MARKER_LAYER_BYTES + 1))
    for (i in 0 until nLayers) {
        val id = r.strMax(Protocol.MAX_MARKER_ID_LEN, "MARKERS layer id")
        val label = r.strMax(Protocol.MAX_MARKER_LABEL_LEN, "MARKERS layer label")
        val priority = r.i32()
        val nMarkers = r.i32()
        if (nMarkers < 0)
            throw ProtocolException("MARKERS layer '$id' declares $nMarkers markers")
        // The running total is checked before this layer's markers are read.
        totalMarkers += nMarkers
        if (totalMarkers > Protocol.MAX_MARKERS)
            throw ProtocolException("MARKERS carries more than the ${Protocol.MAX_MARKERS} marker limit")
        val markers = ArrayList<MarkerInfo>(minOf(nMarkers, r.remaining() / Protocol.MIN_MARKER_BYTES + 1))
        for (j in 0 until nMarkers) markers.add(readMarker(r))
        layers.add(MarkerLayerInfo(id, label, priority, markers))
    }
    r.end()
    return MarkerSetInfo(revision, false, truncated, layers)
}

/** Reads one marker entry: the shared header then its kind block. */
private fun readMarker(r: PayloadReader): MarkerInfo {
    val kind = MarkerKind.of(r.u8())
    val flags = r.u8()
    if (flags and MARKER_FLAG_HEIGHT.inv() != 0)
        throw ProtocolException("a MARKERS entry sets unknown flag bits 0x" + Integer.toHexString(flags))
    val hasHeight = flags and MARKER_FLAG_HEIGHT != 0
    val id = r.strMax(Protocol.MAX_MARKER_ID_LEN, "MARKERS marker id")
    val world = r.strMax(Protocol.MAX_MARKER_WORLD_LEN, "MARKERS marker world")
    val label = r.strMax(Protocol.MAX_MARKER_LABEL_LEN, "MARKERS marker label")
    val detail = r.strMax(Protocol.MAX_MARKER_DETAIL_LEN, "MARKERS marker detail")
    // Kotlin evaluates named arguments in the order written, so the reads below follow the wire
    // order of writeMarker.
    return when (kind) {
        MarkerKind.POINT -> MarkerInfo(
            kind, id, world, label, detail, hasHeight,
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
            val v = readVertices(r, false)
            MarkerInfo(kind, id, world, label, detail, hasHeight,
                stroke = stroke, strokeWidth = strokeWidth, fill = fill,
                minY = minY, maxY = maxY, xs = v.xs, ys = v.ys, zs = v.zs)
        }
        MarkerKind.LINE -> {
            val stroke = r.strMax(Protocol.MAX_MARKER_COLOR_LEN, "MARKERS line stroke")
            val strokeWidth = r.u8()
            val v = readVertices(r, hasHeight)
            MarkerInfo(kind, id, world, label, detail, hasHeight,
                stroke = stroke, strokeWidth = strokeWidth,
                xs = v.xs, ys = v.ys, zs = v.zs)
        }
        MarkerKind.CIRCLE -> MarkerInfo(
            kind, id, world, label, detail, hasHeight,
            stroke = r.strMax(Protocol.MAX_MARKER_COLOR_LEN, "MARKERS circle stroke"),
            strokeWidth = r.u8(),
            fill = r.strMax(Protocol.MAX_MARKER_COLOR_LEN, "MARKERS circle fill"),
            x = r.f64(), y = r.f64(), z = r.f64(),
            radiusX = r.f64(), radiusZ = r.f64(),
        )
    }
}

private class Vertices(val xs: DoubleArray, val ys: DoubleArray, val zs: DoubleArray)

/**
 * Reads a shape's corner list: a count then per corner X, then Y when
 * [withHeight], then Z. The parallel Y array stays empty where the shape
 * carries no heights.
 */
private fun readVertices(r: PayloadReader, withHeight: Boolean): Vertices {
    val n = r.u16()
    if (n > Protocol.MAX_MARKER_VERTICES)
        throw ProtocolException("a MARKERS shape carries $n corners, over the ${Protocol.MAX_MARKER_VERTICES} limit")
    /**
     * Each corner needs 2 doubles (16 bytes), or 3 (24 bytes) with heights. Ten corners with
     * heights need 240 bytes left.
     */
    val floor = if (withHeight) 24 else 16
    /**
     * Refuses before allocating, so a false count cannot reserve arrays the payload could never
     * fill.
     */
    if (n * floor > r.remaining())
        throw ProtocolException("a MARKERS shape claims $n corners the payload cannot hold")
    val xs = DoubleArray(n)
    val ys = if (withHeight) DoubleArray(n) else MarkerInfo.EMPTY
    val zs = DoubleArray(n)
    for (i in 0 until n) {
        xs[i] = r.f64()
        if (withHeight) ys[i] = r.f64()
        zs[i] = r.f64()
    }
    return Vertices(xs, ys, zs)
}
