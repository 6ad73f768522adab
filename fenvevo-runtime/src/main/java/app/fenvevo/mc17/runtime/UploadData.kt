/*
 * UploadData answers one upload request by dispatching on its operation name and writing the reply
 * to a DataOutputStream. Most operations build their whole payload in memory and then send a 0
 * status byte followed by the bytes. The "region" and "assets" operations instead write a header
 * and then stream content through copy, which checks that exactly the announced count arrives. The
 * "stats" operation may hash region files, sharing one deadline and one byte budget across every
 * coordinate in the request.
 */
package app.fenvevo.mc17.runtime

import app.fenvevo.protocol.AssetBundle
import app.fenvevo.protocol.AssetEntry
import app.fenvevo.protocol.AssetInventory
import app.fenvevo.protocol.AssetListing
import app.fenvevo.protocol.AssetMode
import app.fenvevo.protocol.AssetStatus
import app.fenvevo.mc17.protocol.MarkerSetInfo
import app.fenvevo.mc17.protocol.MarkerSource
import app.fenvevo.mc17.protocol.PlayerSource
import app.fenvevo.mc17.protocol.Protocol
import app.fenvevo.mc17.protocol.RegionStat
import app.fenvevo.mc17.protocol.encodeAssetsBegin
import app.fenvevo.mc17.protocol.encodeBackends
import app.fenvevo.mc17.protocol.encodeDimensions
import app.fenvevo.mc17.protocol.encodeLuminance
import app.fenvevo.mc17.protocol.encodeMarkers
import app.fenvevo.mc17.protocol.encodePlayers
import app.fenvevo.mc17.protocol.encodeRegionStat
import app.fenvevo.mc17.protocol.encodeTimes

import java.io.DataOutputStream
import java.io.InterruptedIOException
import java.security.MessageDigest

/**
 * Writes the response for one upload request: a status byte followed by the
 * operation's encoded result, or, for regions and assets, the announced byte count.
 */
class UploadData(
    private val platform: Platform,
    private val markers: MarkerSource?,
    private val players: PlayerSource,
) {
    /**
     * "region" and "assets" write their own status bytes because they stream, so they are routed
     * before the in-memory branch.
     */
    fun write(r: UploadRequest, out: DataOutputStream) {
        when (r.operation) {
            "region" -> region(r, out)
            "assets" -> assets(r, out)
            else -> {
                // The payload is built before anything is written, so an error() here ("not a
                // proxy" or "unsupported operation") throws with the stream still empty.
                val data = when (r.operation) {
                    "inventory" -> listing(platform.assets?.inventory(), null, AssetMode.INVENTORY)
                    "players" -> encodePlayers(players.players())
                    "time" -> encodeTimes(platform.time?.times() ?: emptyList())
                    "stats" -> encodeRegionStat(r.dimension, stats(r))
                    "dimensions" -> encodeDimensions(platform.dimensions?.dimensions() ?: emptyList())
                    "markers" -> encodeMarkers(markers?.markers(r.have.toLongOrNull() ?: 0) ?: MarkerSetInfo(0))
                    "luminance" -> encodeLuminance(platform.luminance?.luminance() ?: emptyList())
                    "backends" -> encodeBackends(
                        platform.backends?.backends()?.map {
                            // Blank the address before the list is sent.
                            it.copy(address = "")
                        } ?: error("not a proxy"),
                    )
                    else -> error("unsupported operation")
                }
                // The payload limit is 4 * 1024 * 1024 = 4,194,304 bytes, exclusive; a larger
                // payload throws before the status byte is written.
                require(data.size < 4 * 1024 * 1024)
                out.writeByte(0)
                out.write(data)
            }
        }
    }

    /** Stats for each requested region, with a SHA-256 digest when asked for and within time and byte budget. */
    private fun stats(r: UploadRequest): List<RegionStat> {
        // The 40-second deadline (40,000,000,000 ns) and the 512 MiB budget cover the whole
        // request, not each region.
        val deadline = System.nanoTime() + 40_000_000_000L
        var budget = 512L * 1024 * 1024
        // Keyed by coordinate pair, so a duplicate coordinate reuses the first result and spends
        // no more budget or time.
        val seen = HashMap<Pair<Int, Int>, RegionStat>()
        val buffer = ByteArray(65536)
        return r.coords.map { coordinate ->
            seen.getOrPut(coordinate) {
                val cheap = platform.regions.stat(r.dimension, coordinate.first, coordinate.second, false)
                    // A missing region is reported as absent instead of failing the batch.
                    ?: return@getOrPut RegionStat(coordinate.first, coordinate.second, false)
                // The upper bound is exclusive at 64 MiB + 1, so lengths 0 to 67,108,864 qualify;
                // otherwise, or when over budget or past the deadline, the stat without a digest
                // is returned.
                if (!r.withDigest || cheap.length !in 0..<(64L * 1024 * 1024 + 1) ||
                    cheap.length > budget || System.nanoTime() >= deadline
                ) return@getOrPut cheap
                val file = platform.regions.open(r.dimension, coordinate.first, coordinate.second)
                    ?: return@getOrPut RegionStat(coordinate.first, coordinate.second, false)
                file.use {
                    // Example: with 10 MiB of budget left, a file that has grown to 12 MiB since
                    // the stat falls outside 0..remaining and keeps the cheap result.
                    val remaining = minOf(budget, 64L * 1024 * 1024)
                    val length = file.info.length
                    if (length !in 0..remaining) return@use cheap // changed since the stat: keep the cheap one
                    val sha = MessageDigest.getInstance("SHA-256")
                    var total = 0L
                    // The loop bound reads file.info.length on each pass and does not use the
                    // length checked above.
                    while (total < file.info.length) {
                        if (Thread.currentThread().isInterrupted) throw InterruptedIOException()
                        if (System.nanoTime() >= deadline) return@use cheap
                        val got = file.read(buffer)
                        // A zero or negative read, or one that would pass the reported length,
                        // abandons hashing and keeps the cheap result.
                        if (got <= 0 || got > file.info.length - total) return@use cheap
                        sha.update(buffer, 0, got)
                        total += got
                        // The spent budget is not returned when the digest is later dropped on
                        // timeout or tearing.
                        budget -= got // every read spends budget
                    }
                    // A file that tore mid-read gets a fresh stat without a digest.
                    if (file.torn()) {
                        // Falls back to an absent RegionStat if the fresh stat finds nothing.
                        platform.regions.stat(r.dimension, coordinate.first, coordinate.second, false)
                            ?: RegionStat(coordinate.first, coordinate.second, false)
                    } else {
                        // Only a full, untorn read reaches this line, so only this result carries
                        // a digest.
                        RegionStat(coordinate.first, coordinate.second, true, file.info.length, file.info.modTimeMillis, sha.digest())
                    }
                }
            }
        }
    }

    /**
     * Reply layout: status 1 if missing; otherwise 0, length, modification time, the file bytes,
     * then a trailer byte of 2 if torn or 0.
     */
    private fun region(r: UploadRequest, out: DataOutputStream) {
        val file = platform.regions.open(r.dimension, r.regionX, r.regionZ)
        if (file == null) {
            out.writeByte(1)
            return
        }
        file.use {
            // This check throws before the status byte, so an oversized file sends nothing.
            require(file.info.length in 0..<(64L * 1024 * 1024 + 1))
            out.writeByte(0)
            out.writeLong(file.info.length)
            out.writeLong(file.info.modTimeMillis)
            // If the file changes mid-copy, copy throws after the header and some bytes have
            // already been written.
            copy(out, file.info.length, file::read)
            out.writeByte(if (file.torn()) 2 else 0)
        }
    }

    /**
     * Reply: status 0, the listing length and listing, then the bundle bytes when a usable bundle
     * exists.
     */
    private fun assets(r: UploadRequest, out: DataOutputStream) {
        require(r.namespaces.isNotEmpty())
        val source = platform.assets
        val inventory = source?.inventory()
        // r.have is compared with the lowercase hex of the inventory digest; a match skips
        // building the bundle.
        val unchanged = inventory != null && inventory.digest.toHex() == r.have
        val bundle = if (unchanged) null else source?.bundle(r.namespaces)
        try {
            val listing = listing(inventory, bundle, AssetMode.BUNDLE, unchanged)
            out.writeByte(0)
            out.writeInt(listing.size)
            out.write(listing)
            // A refused bundle or a skipped one sends only the listing.
            if (bundle == null || bundle.refusal != null) return
            require(bundle.length in 0..Protocol.MAX_ASSET_BYTES)
            copy(out, bundle.length, bundle::read)
        } finally {
            // The finally block closes the bundle on every exit path, including the early return
            // and thrown requires.
            bundle?.close()
        }
    }

    /**
     * In INVENTORY mode the namespaces come from the inventory; in any other mode they come from
     * the bundle.
     */
    private fun listing(inventory: AssetInventory?, bundle: AssetBundle?, mode: Int, unchanged: Boolean = false): ByteArray {
        val namespaces = if (mode == AssetMode.INVENTORY) inventory?.namespaces ?: emptyList() else bundle?.namespaces ?: emptyList()
        // 2: unchanged, 3: refused, 1: nothing listed, 0: listed
        val status = when {
            // The order of checks sets precedence: "unchanged" wins over a refusal, and a refusal
            // wins over an empty list.
            unchanged -> AssetStatus.NOT_MODIFIED
            bundle?.refusal != null -> AssetStatus.REFUSED
            namespaces.isEmpty() -> AssetStatus.NONE
            else -> AssetStatus.OK
        }
        // Without a bundle, totalLength is the sum of the namespace byte counts and fileCount is
        // 0.
        return encodeAssetsBegin(
            AssetListing(
                status = status,
                mode = mode,
                digest = bundle?.digest ?: inventory?.digest ?: ByteArray(32),
                totalLength = bundle?.length ?: namespaces.sumOf { it.bytes },
                fileCount = bundle?.fileCount ?: 0,
                namespaces = namespaces.map { AssetEntry(it.name, it.blockstates, it.bytes) },
            ),
        )
    }

    /** Copies exactly [length] bytes from [read] to [out]; fails if the source stops early or yields too much. */
    private fun copy(out: DataOutputStream, length: Long, read: (ByteArray) -> Int) {
        // The buffer is 64 KiB, the same size as the one in stats.
        val buffer = ByteArray(65536)
        var sent = 0L
        while (sent < length) {
            if (Thread.currentThread().isInterrupted) throw InterruptedIOException()
            val got = read(buffer)
            // A read that returns nothing or overshoots aborts with "source changed during
            // upload", so the receiver never gets more than length bytes.
            require(got > 0 && sent + got <= length) { "source changed during upload" }
            out.write(buffer, 0, got)
            sent += got
        }
    }

}

// Lowercase hex, two digits per byte.
fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it.toInt() and 0xff) }
