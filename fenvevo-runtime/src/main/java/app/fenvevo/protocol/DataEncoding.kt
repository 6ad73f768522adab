/*
 * Turns region stats, dimensions, backends, players, world times, luminance entries and asset
 * listing headers into byte payloads, each built by one PayloadWriter whose chained calls fix the
 * field order a reader must follow. Every list opens with a u16 count, and players, times and
 * luminance entries are first cut to their Protocol maximum so that count matches what is written.
 * Big-endian int helpers for raw buffers sit alongside.
 */
package app.fenvevo.protocol

fun encodeRegionStat(dimension: String, stats: List<RegionStat>): ByteArray {
    val w = PayloadWriter().str(dimension).u16(stats.size)
    for (s in stats) {
        w.i32(s.regionX).i32(s.regionZ)
        // A digest only counts for present regions, so absent ones never write one.
        val digest = if (s.present) s.digest else null
        // 1 = missing, 2 = present with digest, 0 = present
        val status = when {
            !s.present -> StatStatus.ABSENT
            digest != null -> StatStatus.PRESENT_WITH_DIGEST
            else -> StatStatus.PRESENT
        }
        w.u8(status)
        // Absent regions still fill both i64 slots with zeros, so only the status byte marks them.
        w.i64(if (s.present) s.length else 0L)
        w.i64(if (s.present) s.modTimeMillis else 0L)
        // Digest bytes follow only under the with-digest status, so a reader must branch on that
        // byte.
        if (digest != null) w.bytes(digest)
    }
    return w.build()
}

fun encodeDimensions(dimensions: List<DimensionInfo>): ByteArray {
    val w = PayloadWriter().u16(dimensions.size)
    for (d in dimensions) {
        w.str(d.id)
        var flags = 0
        if (d.hasRegions) flags = flags or DimensionFlags.HAS_REGIONS
        if (d.hasCeiling != null) {
            flags = flags or DimensionFlags.CEILING_KNOWN
            if (d.hasCeiling) flags = flags or DimensionFlags.HAS_CEILING
        }
        // vertical bounds + spawn point
        var minY = 0; var height = 0; var logical = 0
        // Bounds are flagged only when all three values are set; otherwise zeros go out.
        if (d.minY != null && d.height != null && d.logicalHeight != null) {
            flags = flags or DimensionFlags.BOUNDS_KNOWN
            minY = d.minY; height = d.height; logical = d.logicalHeight
        }
        var spawnX = 0; var spawnY = 0; var spawnZ = 0
        d.spawn?.let {
            flags = flags or DimensionFlags.SPAWN_KNOWN
            spawnX = it.x; spawnY = it.y; spawnZ = it.z
        }
        // The six ints always follow, so each entry's tail has a fixed length; e.g. regions, a
        // known lack of ceiling and a spawn give flags 1|2|16 = 19.
        w.u8(flags).i32(minY).i32(height).i32(logical)
            .i32(spawnX).i32(spawnY).i32(spawnZ)
    }
    return w.build()
}

fun encodeBackends(backends: List<BackendInfo>): ByteArray {
    val w = PayloadWriter().u16(backends.size)
    for (b in backends) {
        w.str(b.name).str(b.address)
        var flags = 0
        if (b.reachable != null) {
            flags = flags or BackendFlags.REACHABLE_KNOWN
            // The byte comes out as 0 for unknown, 1 for known unreachable and 3 for reachable.
            if (b.reachable) flags = flags or BackendFlags.REACHABLE
        }
        w.u8(flags)
    }
    return w.build()
}

fun encodePlayers(players: List<PlayerInfo>): ByteArray {
    val capped = if (players.size > Protocol.MAX_PLAYERS) players.subList(0, Protocol.MAX_PLAYERS) else players
    val w = PayloadWriter().u16(capped.size)
    for (p in capped) {
        w.str(p.name).str(p.uuid).str(p.dimension)
        // Unpositioned players still take three zero doubles, so every entry ends the same way.
        if (p.positioned) w.f64(p.x).f64(p.y).f64(p.z) else w.f64(0.0).f64(0.0).f64(0.0)
    }
    return w.build()
}

fun encodeTimes(times: List<TimeInfo>): ByteArray {
    val capped = if (times.size > Protocol.MAX_WORLD_TIMES) times.subList(0, Protocol.MAX_WORLD_TIMES) else times
    val w = PayloadWriter().u16(capped.size)
    for (t in capped) {
        w.str(t.dimension).i64(t.dayTime)
            .u8((if (t.cycling) 1 else 0) or (if (t.fixed) 2 else 0))
    }
    return w.build()
}

fun encodeLuminance(entries: List<LuminanceEntry>): ByteArray {
    val capped = if (entries.size > Protocol.MAX_LUMINANCE_ENTRIES) entries.subList(0, Protocol.MAX_LUMINANCE_ENTRIES) else entries
    val w = PayloadWriter().u16(capped.size)
    for (e in capped) {
        w.str(e.key).u8(e.level)
    }
    return w.build()
}

fun encodeAssetsBegin(listing: AssetListing): ByteArray {
    val w = PayloadWriter().u8(listing.status).u8(listing.mode)
    // Clamped to 0..0xFFFFFFFF, then toInt keeps the low 32 bits: 3,000,000,000 goes out as a
    // negative int with the same unsigned bits, and anything larger saturates.
    w.i32(listing.totalLength.coerceIn(0L, 0xFFFFFFFFL).toInt())
    w.i32(listing.fileCount)
    w.bytes(listing.digest)
    w.u16(listing.namespaces.size)
    for (ns in listing.namespaces) {
        w.str(ns.name); w.i32(ns.blockstates)
        w.i32(ns.bytes.coerceIn(0L, 0xFFFFFFFFL).toInt())
    }
    return w.build()
}

fun writeInt(dst: ByteArray, offset: Int, value: Int) {
    // Big-endian, so 0x01020304 becomes bytes 01 02 03 04.
    dst[offset] = (value ushr 24).toByte()
    dst[offset + 1] = (value ushr 16).toByte()
    dst[offset + 2] = (value ushr 8).toByte()
    dst[offset + 3] = value.toByte()
}

fun readInt(src: ByteArray, offset: Int): Int =
    ((src[offset].toInt() and 0xFF) shl 24) or
        ((src[offset + 1].toInt() and 0xFF) shl 16) or
        ((src[offset + 2].toInt() and 0xFF) shl 8) or
        (src[offset + 3].toInt() and 0xFF)
