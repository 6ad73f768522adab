/*
 * Serialises the reply to one upload request onto a data stream, choosing the body by the
 * request's operation name. Region and asset replies stream file or bundle bytes after a status
 * byte and header, while every other operation is encoded whole in memory and written after a zero
 * status byte. The stats reply can hash region files under shared per-request limits on bytes and
 * time. The shared copy loop and the hex helper keep streamed lengths and client digests
 * consistent with what the headers announce.
 */
package app.fenvevo.runtime

import app.fenvevo.protocol.AssetBundle
import app.fenvevo.protocol.AssetEntry
import app.fenvevo.protocol.AssetInventory
import app.fenvevo.protocol.AssetListing
import app.fenvevo.protocol.AssetMode
import app.fenvevo.protocol.AssetStatus
import app.fenvevo.protocol.MarkerSetInfo
import app.fenvevo.protocol.MarkerSource
import app.fenvevo.protocol.PlayerSource
import app.fenvevo.protocol.Protocol
import app.fenvevo.protocol.RegionStat
import app.fenvevo.protocol.encodeAssetsBegin
import app.fenvevo.protocol.encodeBackends
import app.fenvevo.protocol.encodeDimensions
import app.fenvevo.protocol.encodeLuminance
import app.fenvevo.protocol.encodeMarkers
import app.fenvevo.protocol.encodePlayers
import app.fenvevo.protocol.encodeRegionStat
import app.fenvevo.protocol.encodeTimes

import java.io.DataOutputStream
import java.io.InterruptedIOException
import java.security.MessageDigest

/**
 * Writes the reply for one [UploadRequest] onto the server->client data stream: a dispatch over
 * the request's operation, with the region, asset and stats bodies kept in their own members.
 */
internal class UploadData(
    private val platform: Platform,
    private val markers: MarkerSource?,
    private val players: PlayerSource,
) {
    fun write(
        r: UploadRequest,
        out: DataOutputStream,
    ) {
        // Region and asset replies write their own status bytes, because their bodies are streamed
        // rather than built in memory first.
        when (r.operation) {
            "region" -> region(r, out)
            "assets" -> assets(r, out)
            else -> {
                // Each branch throws IllegalStateException for an unknown operation or a missing
                // backend list, before anything is written for this reply.
                val data =
                    when (r.operation) {
                        "inventory" ->
                            listing(platform.assets?.inventory(), null, AssetMode.INVENTORY)
                        "players" -> encodePlayers(players.players())
                        "time" -> encodeTimes(platform.time?.times() ?: emptyList())
                        "stats" -> encodeRegionStat(r.dimension, stats(r))
                        "dimensions" -> encodeDimensions(platform.dimensions?.dimensions() ?: emptyList())
                        "markers" ->
                            encodeMarkers(markers?.markers(r.have.toLongOrNull() ?: 0L) ?: MarkerSetInfo(0L))
                        "luminance" -> encodeLuminance(platform.luminance?.luminance() ?: emptyList())
                        "backends" ->
                            encodeBackends(
                                platform.backends?.backends()?.map { k -> k.copy(address = "") }
                                    ?: error("not a proxy"),
                            )
                        else -> error("unsupported operation")
                    }
                // Caps an in-memory body below 4 MiB (4,194,304 bytes); a larger one throws
                // IllegalArgumentException before the status byte is sent.
                require(data.size < 4_194_304)
                out.writeByte(0)
                out.write(data)
            }
        }
    }

    /**
     * Looks up the header of each requested region. An [UploadRequest.withDigest] request also
     * hashes a region through [RegionSource.open] while it fits the size, total byte budget and
     * time limits; otherwise, or when the file changes while being read, the plain header is kept.
     *
     * @param [r] the dimension and coordinates to look up.
     * @return one [RegionStat] per coord, in order.
     */
    private fun stats(r: UploadRequest): List<RegionStat> {
        // One 40-second deadline covers every coordinate of the request, not each file separately.
        val until = System.nanoTime() + 40_000_000_000L
        var hashed = 0L
        // Caches repeated coordinates, so a region listed twice is looked up and hashed only once
        // and both entries get the same result.
        val seen = HashMap<Pair<Int, Int>, RegionStat>()
        val buf = ByteArray(65536)
        return r.coords.map { (x, z) ->
            seen.getOrPut(x to z) {
                val cheap = platform.regions.stat(r.dimension, x, z, false)
                when {
                    cheap == null -> RegionStat(x, z, false)
                    // Hashing is skipped when no digest was asked for, the length is negative or
                    // over 64 MiB, the length exceeds what remains of the 512 MiB request budget,
                    // or time is up. For example, after 500 MiB hashed, a 20 MiB region exceeds
                    // the 12 MiB left and keeps its cheap header.
                    !r.withDigest || cheap.length !in 0L..67_108_864L ||
                        cheap.length > 536_870_912L - hashed || System.nanoTime() >= until ->
                        cheap
                    else ->
                        platform.regions.open(r.dimension, x, z)?.use { f ->
                            val cap = minOf(536_870_912L - hashed, 67_108_864L)
                            // Checks the length again on the opened file, because it can differ
                            // from the earlier stat.
                            if (f.info.length !in 0L..cap) {
                                // Grown between the stat and the open past what the budget admits.
                                cheap
                            } else {
                                val digest = MessageDigest.getInstance("SHA-256")
                                var left = f.info.length
                                while (left > 0) {
                                    // An interrupt throws rather than falling back, which aborts
                                    // the whole stats reply.
                                    if (Thread.currentThread().isInterrupted) throw InterruptedIOException()
                                    if (System.nanoTime() >= until) return@use cheap
                                    val n = f.read(buf)
                                    if (n <= 0 || n > left) {
                                        // A read that ends early or runs past the stated length means
                                        // the file changed while being read: keep the cheap header.
                                        return@use cheap
                                    }
                                    digest.update(buf, 0, n)
                                    left -= n
                                    // Bytes from an attempt that later falls back still count
                                    // against the budget.
                                    hashed += n
                                }
                                // After a torn read the digest is dropped, and the region is
                                // stat'ed again for a current plain header, or marked absent if it
                                // has gone.
                                if (f.torn()) {
                                    platform.regions.stat(r.dimension, x, z, false) ?: RegionStat(x, z, false)
                                } else {
                                    RegionStat(x, z, true, f.info.length, f.info.modTimeMillis, digest.digest())
                                }
                            }
                        } ?: RegionStat(x, z, false)
                }
            }
        }
    }

    private fun region(
        r: UploadRequest,
        out: DataOutputStream,
    ) {
        // A missing region is reported by status 1 alone, with no length or body.
        val file = platform.regions.open(r.dimension, r.regionX, r.regionZ)
        if (file == null) {
            out.writeByte(1)
            return
        }
        file.use {
            // An oversized or negative length throws after the file is opened but before any byte
            // is written, and use still closes the file.
            require(file.info.length in 0L..67_108_864L)
            out.writeByte(0)
            out.writeLong(file.info.length)
            out.writeLong(file.info.modTimeMillis)
            // Sends exactly the stated length, or throws part-way through and leaves the reply cut
            // off.
            copy(out, file.info.length, file::read)
            // Trailer: 2 when the file changed while it was being sent.
            out.writeByte(if (file.torn()) 2 else 0)
        }
    }

    private fun assets(
        r: UploadRequest,
        out: DataOutputStream,
    ) {
        require(r.namespaces.isNotEmpty())
        val source = platform.assets
        val inventory = source?.inventory()
        // The client sends its inventory digest as lowercase hex in the request; a match means no
        // bundle is opened and the status becomes NOT_MODIFIED.
        val unchanged = inventory != null && inventory.digest.toHex() == r.have
        val bundle = if (unchanged) null else source?.bundle(r.namespaces)
        try {
            // The finally block closes the bundle even if encoding or copying throws.
            val metadata = listing(inventory, bundle, AssetMode.BUNDLE, unchanged)
            out.writeByte(0)
            // Unlike the dispatched operations, the listing here is prefixed with its int length
            // so the client can find where the bundle bytes begin.
            out.writeInt(metadata.size)
            out.write(metadata)
            // Bundle bytes follow only when a bundle exists and was not refused; otherwise the
            // listing ends the reply.
            if (bundle != null && bundle.refusal == null) {
                require(bundle.length in 0L..Protocol.MAX_ASSET_BYTES)
                copy(out, bundle.length, bundle::read)
            }
        } finally {
            bundle?.close()
        }
    }

    private fun listing(
        inventory: AssetInventory?,
        bundle: AssetBundle?,
        mode: Int,
        unchanged: Boolean = false,
    ): ByteArray {
        // Inventory mode lists the inventory's namespaces and bundle mode lists the bundle's, so
        // the other argument is only used for the digest and length fallbacks.
        val names = (if (mode == AssetMode.INVENTORY) inventory?.namespaces else bundle?.namespaces) ?: emptyList()
        // 2: client copy is current, 3: bundle refused, 1: nothing to list, 0: listing follows.
        val status =
            when {
                // The checks run in order of precedence: an unchanged copy wins over a refusal,
                // and a refusal wins over an empty list.
                unchanged -> AssetStatus.NOT_MODIFIED
                bundle?.refusal != null -> AssetStatus.REFUSED
                names.isEmpty() -> AssetStatus.NONE
                else -> AssetStatus.OK
            }
        val digest = bundle?.digest ?: inventory?.digest ?: ByteArray(32)
        // Without a bundle, the announced length is the total of the listed namespace sizes.
        val length = bundle?.length ?: names.sumOf { it.bytes }
        return encodeAssetsBegin(
            AssetListing(
                status,
                mode,
                digest,
                length,
                bundle?.fileCount ?: 0,
                names.map { AssetEntry(it.name, it.blockstates, it.bytes) },
            ),
        )
    }

    private fun copy(
        out: DataOutputStream,
        length: Long,
        read: (ByteArray) -> Int,
    ) {
        val buffer = ByteArray(65536)
        var sent = 0L
        // Reads fixed 64 KiB chunks until exactly length bytes have been sent. For example,
        // 100,000 bytes take a 65,536-byte chunk and then a 34,464-byte chunk.
        while (sent < length) {
            if (Thread.currentThread().isInterrupted) throw InterruptedIOException()
            val n = read(buffer)
            // A read that returns nothing or would overrun the length throws
            // IllegalArgumentException, and the chunks already sent stay on the stream.
            require(n > 0 && sent + n <= length) { "source changed during upload" }
            out.write(buffer, 0, n)
            sent += n
        }
    }
}

/**
 * Masking with 0xff keeps negative bytes as two lowercase digits, so -1 becomes "ff", matching the
 * hex form compared against the client's digest.
 */
fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it.toInt() and 0xff) }
