package app.fenvevo.mc17.protocol

/** Encodes the stats of the given regions of one dimension. */
fun encodeRegionStat(dimension: String,
                     stats: List<RegionStat>): ByteArray {
    val w = PayloadWriter()
    w.str(dimension)
    w.u16(stats.size)
    for (s in stats) {
        w.i32(s.regionX).i32(s.regionZ)
        // Absent stats never emit a digest, even when one is set.
        val digest = if (s.present) s.digest else null
        // 1 = absent, 2 = present with digest, 0 = present without digest
        val status = when {
            !s.present -> 1
            digest != null -> 2
            else -> 0
        }
        w.u8(status)
        // Absent regions still write zero length and time, so every record has the same fixed
        // fields before the optional digest.
        w.i64(if (s.present) s.length else 0L)
        w.i64(if (s.present) s.modTimeMillis else 0L)
        // Digest bytes follow only when status is 2; a reader uses the status to know whether they
        // are there.
        if (digest != null) w.bytes(digest)
    }
    return w.build()
}

/** Encodes the dimension list. */
fun encodeDimensions(dimensions: List<DimensionInfo>): ByteArray {
    val w = PayloadWriter()
    w.u16(dimensions.size)
    for (d in dimensions) {
        w.str(d.id)
        var flags = 0
        if (d.hasRegions) flags = flags or DimensionFlags.HAS_REGIONS
        // CEILING_KNOWN tells "no ceiling" apart from "unknown"; HAS_CEILING counts only when it
        // is set.
        if (d.hasCeiling != null) {
            flags = flags or DimensionFlags.CEILING_KNOWN
            if (d.hasCeiling) flags = flags or DimensionFlags.HAS_CEILING
        }
        var minY = 0; var height = 0; var logical = 0
        // Bounds are sent only when all three are known; otherwise zeros go out with BOUNDS_KNOWN
        // clear.
        if (d.minY != null && d.height != null && d.logicalHeight != null) {
            flags = flags or DimensionFlags.BOUNDS_KNOWN
            minY = d.minY; height = d.height; logical = d.logicalHeight
        }
        var spawnX = 0; var spawnY = 0; var spawnZ = 0
        d.spawn?.let {
            flags = flags or DimensionFlags.SPAWN_KNOWN
            spawnX = it.x; spawnY = it.y; spawnZ = it.z
        }
        w.u8(flags)
            .i32(minY).i32(height).i32(logical)
            .i32(spawnX).i32(spawnY).i32(spawnZ)
    }
    return w.build()
}

/** Encodes the backend list. */
fun encodeBackends(backends: List<BackendInfo>): ByteArray {
    val w = PayloadWriter()
    w.u16(backends.size)
    for (b in backends) {
        w.str(b.name).str(b.address)
        // bit 0: reachability known, bit 1: reachable
        var flags = 0
        if (b.reachable != null) {
            flags = flags or 1
            if (b.reachable) flags = flags or 2
        }
        w.u8(flags)
    }
    return w.build()
}

/** Encodes the online-player list. */
fun encodePlayers(players: List<PlayerInfo>): ByteArray {
    // The count is written as u16, so the list is capped and any players beyond 16384 are dropped.
    val capped = if (players.size > 16384) {
        players.subList(0, 16384)
    } else players
    val w = PayloadWriter()
    w.u16(capped.size)
    for (p in capped) {
        w.str(p.name).str(p.uuid).str(p.dimension)
        // Unpositioned players still write three zero doubles, which keeps the record width fixed.
        if (p.positioned) w.f64(p.x).f64(p.y).f64(p.z)
        else w.f64(0.0).f64(0.0).f64(0.0)
    }
    return w.build()
}

/** Encodes the per-world time list. */
fun encodeTimes(times: List<TimeInfo>): ByteArray {
    val capped = if (times.size > 256) {
        times.subList(0, 256)
    } else times
    val w = PayloadWriter()
    w.u16(capped.size)
    for (t in capped) {
        w.str(t.dimension)
            .i64(t.dayTime)
            .u8((if (t.cycling) 1 else 0) or (if (t.fixed) 2 else 0))
    }
    return w.build()
}

/** Encodes the server's block-luminance table. */
fun encodeLuminance(entries: List<LuminanceEntry>): ByteArray {
    // Entries past 20000 are dropped, keeping the count within the u16 range.
    val capped = if (entries.size > 20000) {
        entries.subList(0, 20000)
    } else entries
    val w = PayloadWriter()
    w.u16(capped.size)
    for (e in capped) w.str(e.key).u8(e.level)
    return w.build()
}

/** Encodes the bundle listing as an `ASSETS_BEGIN` body. */
fun encodeAssetsBegin(listing: AssetListing): ByteArray {
    val w = PayloadWriter()
    w.u8(listing.status)
    w.u8(listing.mode)
    // The value is clamped to the unsigned 32-bit range and then written as those four bytes. For
    // example, 3000000000 becomes Int -1294967296, which is written as 0xB2D05E00.
    w.i32(listing.totalLength.coerceIn(0, 0xFFFFFFFFL).toInt())
    w.i32(listing.fileCount)
    w.bytes(listing.digest)
    w.u16(listing.namespaces.size)
    for (ns in listing.namespaces) {
        w.str(ns.name)
        w.i32(ns.blockstates)
        w.i32(ns.bytes.coerceIn(0, 0xFFFFFFFFL).toInt())
    }
    return w.build()
}

/** Writes [value] big-endian into four bytes of [dst] at [offset]. */
fun writeInt(dst: ByteArray, offset: Int, value: Int) {
    // Most significant byte first, so 0x01020304 becomes 01 02 03 04.
    dst[offset] = (value ushr 24).toByte()
    dst[offset + 1] = (value ushr 16).toByte()
    dst[offset + 2] = (value ushr 8).toByte()
    dst[offset + 3] = value.toByte()
}

/** Reads a big-endian int from four bytes of [src] at [offset]. */
fun readInt(src: ByteArray, offset: Int): Int =
    ((src[offset].toInt() and 0xff) shl 24) or
        ((src[offset + 1].toInt() and 0xff) shl 16) or
        ((src[offset + 2].toInt() and 0xff) shl 8) or
        (src[offset + 3].toInt() and 0xff)
