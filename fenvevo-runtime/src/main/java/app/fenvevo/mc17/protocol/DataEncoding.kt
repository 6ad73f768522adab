/*
 * Turns region stats, dimension metadata, backends, players, world times, block luminance and
 * asset listings into frame bodies. Each encoder fills a fresh PayloadWriter in the documented
 * field order and returns its build() result. Optional values travel as zeroes plus flag bits, so
 * every record keeps a fixed set of fields. Where a list could outgrow its u16 count, the encoder
 * first caps or rejects it against a Protocol limit. writeInt and readInt are a matched pair for
 * 4-byte integers at an offset inside an existing array.
 */
package app.fenvevo.mc17.protocol

import app.fenvevo.protocol.AssetListing
import app.fenvevo.protocol.BackendFlags
import app.fenvevo.protocol.BackendInfo

// Payload encoders. Each returns the exact body bytes carried by a frame.
// Layouts are documented beside each function; everything is big-endian and
// length-prefixed.

/**
 * stats body:
 *   dim str, count u16,
 *   per region: x i32, z i32, status u8, length i64, modTimeMillis i64 [, digest bytes]
 * status: PRESENT=0, ABSENT=1, PRESENT_WITH_DIGEST=2.
 */
fun encodeRegionStat(dimension: String, stats: List<RegionStat>): ByteArray =
    PayloadWriter().apply {
        str(dimension)
        u16(stats.size)
        for (s in stats) {
            // A digest is sent only for a present region, so a missing region that still holds a
            // digest goes out as status 1 with no digest bytes.
            val digest = s.digest?.takeIf { s.present }
            i32(s.regionX)
            i32(s.regionZ)
            // Missing wins over digest: a region that is not present gives 1, a present one with a
            // digest gives 2, and a present one without a digest gives 0.
            u8(if (!s.present) StatStatus.ABSENT else if (digest != null) StatStatus.PRESENT_WITH_DIGEST else StatStatus.PRESENT)
            // An absent region still writes both i64 fields, as zeroes, so the record shape
            // depends only on the status byte.
            i64(if (s.present) s.length else 0)
            i64(if (s.present) s.modTimeMillis else 0)
            // The digest is the only variable tail, and a reader can tell from status 2 that it
            // follows.
            if (digest != null) bytes(digest)
        }
    }.build()

/**
 * Regions list body:
 *   dims count u16,
 *   per dim: id str, flags u8, minY i32, height i32, logical i32, spawnX i32, spawnY i32, spawnZ i32
 * flags: has_regions=1, has_ceiling_known=2, has_ceiling=4, y_known=8, spawn_known=16. The
 * explicit known bits keep genuine zeroes transmissible.
 */
fun encodeDimensions(dimensions: List<DimensionInfo>): ByteArray =
    PayloadWriter().apply {
        u16(dimensions.size)
        for (d in dimensions) {
            str(d.id)
            var flags = 0
            if (d.hasRegions) flags = flags or DimensionFlags.HAS_REGIONS
            // hasCeiling is a nullable Boolean, so it takes two bits: null gives 0, false gives 2
            // and true gives 6 (each plus 1 when hasRegions).
            if (d.hasCeiling != null) {
                flags = flags or DimensionFlags.CEILING_KNOWN
                if (d.hasCeiling) flags = flags or DimensionFlags.HAS_CEILING
            }
            var minY = 0
            var height = 0
            var logical = 0
            // The Y bounds are all-or-nothing: if any of the three is null, bit 8 stays clear and
            // all three are sent as zero.
            if (d.minY != null && d.height != null && d.logicalHeight != null) {
                flags = flags or DimensionFlags.BOUNDS_KNOWN
                minY = d.minY
                height = d.height
                logical = d.logicalHeight
            }
            var spawnX = 0
            var spawnY = 0
            var spawnZ = 0
            d.spawn?.let {
                flags = flags or DimensionFlags.SPAWN_KNOWN
                spawnX = it.x
                spawnY = it.y
                spawnZ = it.z
            }
            // The flags byte and the six i32 fields are always written, so each dimension record
            // is its id string plus exactly 25 bytes.
            u8(flags)
            i32(minY)
            i32(height)
            i32(logical)
            i32(spawnX)
            i32(spawnY)
            i32(spawnZ)
        }
    }.build()

/**
 * Backends list body:
 *   count u16,
 *   per backend: name str, address str, flags u8
 * flags: reachable_known=1, reachable_value=2.
 */
fun encodeBackends(backends: List<BackendInfo>): ByteArray =
    PayloadWriter().apply {
        u16(backends.size)
        for (b in backends) {
            str(b.name)
            str(b.address)
            var flags = 0
            // Reachability has three states: null gives 0, false gives 1 and true gives 3.
            if (b.reachable != null) {
                flags = flags or BackendFlags.REACHABLE_KNOWN
                if (b.reachable) flags = flags or BackendFlags.REACHABLE
            }
            u8(flags)
        }
    }.build()

/**
 * Players body:
 *   count u16,
 *   per player: name str, uuid str, dimension str, x f64, y f64, z f64
 * Non-positioned players carry zeroed coordinates.
 */
fun encodePlayers(players: List<PlayerInfo>): ByteArray =
    PayloadWriter().apply {
        // Entries past MAX_PLAYERS are dropped, and the count is taken from the capped list so it
        // matches the records written.
        val capped = if (players.size > Protocol.MAX_PLAYERS) players.subList(0, Protocol.MAX_PLAYERS) else players
        u16(capped.size)
        for (p in capped) {
            str(p.name)
            str(p.uuid)
            str(p.dimension)
            // Unpositioned players still write three f64 zeroes, which keeps every record the same
            // shape.
            if (p.positioned) {
                f64(p.x)
                f64(p.y)
                f64(p.z)
            } else {
                f64(0.0)
                f64(0.0)
                f64(0.0)
            }
        }
    }.build()

/**
 * Times body:
 *   count u16,
 *   per dim: dimension str, dayTime i64, flags u8
 * flags: cycling=1, fixed=2.
 */
fun encodeTimes(times: List<TimeInfo>): ByteArray =
    PayloadWriter().apply {
        val capped = if (times.size > Protocol.MAX_WORLD_TIMES) times.subList(0, Protocol.MAX_WORLD_TIMES) else times
        u16(capped.size)
        for (t in capped) {
            str(t.dimension)
            i64(t.dayTime)
            // Both bits can be set at once, so a time that is both cycling and fixed gives 3.
            u8((if (t.cycling) 0b01 else 0) or (if (t.fixed) 0b10 else 0))
        }
    }.build()

/**
 * Block-luminance body:
 *   entry count u16,
 *   per entry: namespaced block name str, light level u8
 *
 * The total size is checked before encoding. More than Protocol.MAX_LUMINANCE_ENTRIES entries,
 * a key longer than 65535 bytes or a payload above Protocol.MAX_LUMINANCE_BYTES cannot be
 * represented, so the result is an explicit empty (and therefore valid) payload.
 */
fun encodeLuminance(entries: List<LuminanceEntry>): ByteArray {
    // Every rejection returns two zero bytes, a count of zero with no entries, rather than a
    // truncated list.
    if (entries.size > Protocol.MAX_LUMINANCE_ENTRIES) return byteArrayOf(0, 0)
    // The running size starts at 2 for the u16 entry count.
    var bytes = 2L
    for (entry in entries) {
        val keyBytes = entry.key.toByteArray(Charsets.UTF_8).size
        if (keyBytes > 65_535) return byteArrayOf(0, 0)
        // Each entry costs a 2-byte length prefix, its UTF-8 key and one level byte, so a 10-byte
        // key adds 13.
        bytes += 2 + keyBytes + 1
        // The limit is checked inside the loop, so an oversized list is rejected as soon as the
        // total passes 8,388,607 bytes.
        if (bytes > Protocol.MAX_LUMINANCE_BYTES) return byteArrayOf(0, 0)
    }
    return PayloadWriter()
        .apply {
            u16(entries.size)
            for (entry in entries) {
                str(entry.key)
                u8(entry.level)
            }
        }.build()
}

/**
 * assets.begin body:
 *   status u8, mode u8, total_length i32, file_count i32, digest bytes,
 *   namespace count u16, per namespace: name str, blockstates i32, bytes i32
 * The 32-bit lengths clamp to the unsigned 32-bit range rather than overflow.
 */
fun encodeAssetsBegin(listing: AssetListing): ByteArray =
    PayloadWriter().apply {
        u8(listing.status)
        u8(listing.mode)
        // The value is clamped to 0..4,294,967,295, and toInt keeps the low 32 bits. For example,
        // 3,000,000,000 becomes the Int -1,294,967,296, which reads back as 3,000,000,000
        // unsigned, and 5,000,000,000 clamps to 0xFFFFFFFF.
        i32(listing.totalLength.coerceIn(0L, 0xFFFF_FFFFL).toInt())
        i32(listing.fileCount)
        bytes(listing.digest)
        u16(listing.namespaces.size)
        for (ns in listing.namespaces) {
            str(ns.name)
            i32(ns.blockstates)
            i32(ns.bytes.coerceIn(0L, 0xFFFF_FFFFL).toInt())
        }
    }.build()

/**
 * Writes value most significant byte first into dst[offset..offset+3], so 0x01020304 lands as 01
 * 02 03 04. The caller must leave four bytes of room, or the array index throws.
 */
fun writeInt(
    dst: ByteArray,
    offset: Int,
    value: Int,
) {
    dst[offset] = (value ushr 24).toByte()
    dst[offset + 1] = (value ushr 16).toByte()
    dst[offset + 2] = (value ushr 8).toByte()
    dst[offset + 3] = value.toByte()
}

/**
 * Masking each byte with 0xFF stops sign extension, so 0x80 and above don't set the higher bits.
 * This undoes writeInt exactly.
 */
fun readInt(
    src: ByteArray,
    offset: Int,
): Int =
    ((src[offset].toInt() and 0xFF) shl 24) or
        ((src[offset + 1].toInt() and 0xFF) shl 16) or
        ((src[offset + 2].toInt() and 0xFF) shl 8) or
        (src[offset + 3].toInt() and 0xFF)
