package app.fenvevo.runtime

import app.fenvevo.api.ConnectionState
import io.netty.buffer.ByteBuf
import io.netty.buffer.Unpooled
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit

/** Suffix of the handshake server address that marks a Fenvevo migration request. */
const val MIGRATION_MARKER = "\u0000LWUP1\u0000"

/**
 * Watches the first bytes of a connection for a status handshake whose server address ends with
 * [MIGRATION_MARKER], then hands the length-prefixed request that follows it to [accept].
 * Any other connection gets its bytes replayed and the handler removes itself.
 * It never logs buffered protocol bytes.
 */
internal class MigrationStatusHandler(
    seed: ByteArray,
    private val accept: ((UploadRequest) -> Unit),
) : ChannelInboundHandlerAdapter(), ConnectionState {
    private val buffered = ByteArrayOutputStream().apply { write(seed) }
    private var marked = false
    private var requestAt = 0

    override fun hijacked(): Boolean = marked
    /**
     * Once marked, the buffered bytes belong to the migration request and are never replayed, so
     * nothing is reported as pending.
     */
    override fun pending(): ByteArray = if (marked) ByteArray(0) else buffered.toByteArray()

    override fun channelRead(ctx: ChannelHandlerContext, msg: Any) {
        if (msg !is ByteBuf) {
            ctx.fireChannelRead(msg)
            return
        }
        try {
            while (msg.isReadable) {
                // Before the marker: at most a full handshake frame; after it: a 2-byte length plus up to 4096 bytes.
                val limit = if (marked) requestAt + 4098 else 517
                // Copying at most this many bytes per pass keeps the buffer from ever growing past
                // the limit.
                val room = limit - buffered.size()
                // An unmarked connection that fills a full frame without a decision is handed back
                // untouched; a marked request that reaches its cap is dropped.
                if (room <= 0) {
                    if (marked) {
                        ctx.close()
                        return
                    }
                    replay(ctx, msg)
                    return
                }
                val n = minOf(room, msg.readableBytes())
                buffered.write(ByteArray(n).also { msg.readBytes(it) })
                val bytes = buffered.toByteArray()
                if (!marked) when (val result = handshake(bytes)) {
                    -1 -> {
                        replay(ctx, msg)
                        return
                    }
                    // Incomplete frame: the loop drains the rest of this buffer, and if that is
                    // not enough it waits for the next read.
                    0 -> continue
                    else -> {
                        marked = true
                        requestAt = result
                        // A marked connection has five seconds to finish sending its request
                        // before it is closed.
                        ctx.executor().schedule({ if (ctx.channel().isOpen) ctx.close() }, 5, TimeUnit.SECONDS)
                    }
                }
                // This is also reached right after marking, so request bytes that arrived in the
                // same read as the handshake are parsed immediately.
                if (bytes.size < requestAt + 2) continue
                // Big-endian unsigned 16-bit length; bytes 0x01 0x00 give 256.
                val length = ((bytes[requestAt].toInt() and 255) shl 8) or (bytes[requestAt + 1].toInt() and 255)
                // A failed require is caught below; once marked, that closes the connection.
                require(length in 1..4096)
                if (bytes.size < requestAt + 2 + length) continue
                // Any byte after the declared request, whether already buffered or still in msg,
                // is rejected.
                require(bytes.size == requestAt + 2 + length && !msg.isReadable)
                accept(UploadRequest.parse(bytes.copyOfRange(requestAt + 2, bytes.size)))
                ctx.close()
                return
            }
        } catch (e: Exception) {
            if (marked) {
                ctx.close()
                return
            }
            // Parse errors before the marker, such as an over-long varint, fall back to a plain
            // replay.
            replay(ctx, msg)
        } finally {
            // Always released here; replay forwards its own retained slice and a copy of the
            // buffer, so neither depends on msg.
            msg.release()
        }
    }

    /** Replays exactly the bytes this handler consumed, then removes itself from the pipeline. */
    private fun replay(ctx: ChannelHandlerContext, remaining: ByteBuf) {
        ctx.fireChannelRead(Unpooled.wrappedBuffer(buffered.toByteArray()))
        if (remaining.isReadable) ctx.fireChannelRead(remaining.readRetainedSlice(remaining.readableBytes()))
        // Removing itself lets later reads pass straight through the pipeline.
        ctx.pipeline().remove(this)
    }

    /** Returns `0` when incomplete, `-1` for any non-Fenvevo request, or the offset just past the handshake frame on a marked request. */
    private fun handshake(data: ByteArray): Int {
        var at = 0
        // Reads one varint of at most 5 bytes; null means the data ran out, and a fifth
        // continuation bit throws.
        fun varInt(): Int? {
            var value = 0
            for (shift in 0 until 5) {
                if (at == data.size) return null
                val b = data[at++].toInt() and 255
                value = value or ((b and 127) shl (shift * 7))
                if (b and 128 == 0) return value
            }
            error("varint")
        }
        val length = varInt() ?: return 0
        // A frame is 1 to 512 bytes, which is why the unmarked limit is 517: 512 plus a length
        // prefix of up to 5 bytes.
        if (length !in 1..512) return -1
        val end = at + length
        if (data.size < end) return 0
        // Packet id must be 0; the protocol version may be any value but must be present.
        if (varInt() != 0 || varInt() == null) return -1
        // The address plus the 2 port bytes and at least 1 byte of next state must fit inside the
        // frame.
        val hostLength = varInt().let { if (it == null || it !in 1..255 || at + it + 3 > end) return -1 else it }
        val host = String(data, at, hostLength, Charsets.UTF_8)
        at += hostLength
        at += 2 // port
        // Next state must be 1 and the frame must be consumed exactly; end is never 0 because
        // length is at least 1.
        if (varInt() != 1 || at != end || !host.endsWith(MIGRATION_MARKER)) return -1
        return end
    }
}
