/*
 * A Netty inbound handler that buffers incoming bytes until it can tell whether they open with a
 * migration handshake whose address ends in MIGRATION_MARKER. If they do, the channel is marked, a
 * five-second close timer starts, and the handler reads the length-prefixed request that follows,
 * passes the parsed request to accept, then closes. If the bytes are not such a handshake, or the
 * buffer outgrows its cap first, replay forwards everything buffered unchanged and removes the
 * handler so the connection carries on normally.
 */
package app.fenvevo.mc17.runtime

import app.fenvevo.api.ConnectionState
import net.minecraft.util.io.netty.buffer.ByteBuf
import net.minecraft.util.io.netty.buffer.Unpooled
import net.minecraft.util.io.netty.channel.ChannelHandlerContext
import net.minecraft.util.io.netty.channel.ChannelInboundHandlerAdapter
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets

internal const val MIGRATION_MARKER = "\u0000LWUP1\u0000"

internal class MigrationStatusHandler(seed: ByteArray, private val accept: (UploadRequest) -> Unit) :
    ChannelInboundHandlerAdapter(), ConnectionState {
    /**
     * seed goes first in the buffer, so it is parsed and replayed ahead of any later read.
     */
    private val buffered = ByteArrayOutputStream().apply { write(seed) }
    private var marked = false
    /**
     * The offset just past the handshake, where the two-byte request length starts; set only once
     * marked.
     */
    private var requestAt = 0

    override fun hijacked(): Boolean = marked
    override fun pending(): ByteArray = if (marked) ByteArray(0) else buffered.toByteArray()

    override fun channelRead(ctx: ChannelHandlerContext, msg: Any) {
        if (msg !is ByteBuf) {
            ctx.fireChannelRead(msg)
            return
        }
        try {
            while (msg.isReadable) {
                // Before the marker is found at most 517 bytes are buffered; afterwards the cap is
                // the handshake end plus 2 length bytes plus 4096 payload bytes. Only bytes up to
                // this allowance are taken, so any excess stays in msg and leads to replay or
                // close on the next pass.
                val allowance = (if (marked) requestAt + 4_098 else 517) - buffered.size()
                if (allowance <= 0) {
                    if (marked) ctx.close() else replay(ctx, msg)
                    return
                }
                val bytes = ByteArray(minOf(allowance, msg.readableBytes())).also(msg::readBytes)
                buffered.write(bytes)
                val data = buffered.toByteArray()
                // -1 means not a migration handshake, 0 means more bytes are needed, and any
                // positive value is the offset where the handshake ends.
                if (!marked) when (val handshake = handshake(data)) {
                    -1 -> return replay(ctx, msg)
                    0 -> continue
                    else -> {
                        marked = true
                        requestAt = handshake
                        ctx.executor().schedule(Runnable { if (ctx.channel().isOpen) ctx.close() }, 5, TimeUnit.SECONDS)
                    }
                }
                if (data.size < requestAt + 2) continue
                val length = ((data[requestAt].toInt() and 0xff) shl 8) or (data[requestAt + 1].toInt() and 0xff)
                require(length in 1..4_096)
                if (data.size < requestAt + 2 + length) continue
                // The request must be the last bytes received; trailing data fails this require,
                // and because the channel is marked, the catch closes it.
                require(data.size == requestAt + 2 + length && !msg.isReadable)
                accept(UploadRequest.parse(data.copyOfRange(requestAt + 2, data.size)))
                ctx.close()
                return
            }
        } catch (e: Exception) {
            if (marked) ctx.close() else replay(ctx, msg)
        } finally {
            // msg is released on every path; replay retains the slice it forwards, so that slice
            // stays valid after this release.
            msg.release()
        }
    }

    private fun replay(ctx: ChannelHandlerContext, remaining: ByteBuf) {
        ctx.fireChannelRead(Unpooled.wrappedBuffer(buffered.toByteArray()))
        if (remaining.isReadable) ctx.fireChannelRead(remaining.readSlice(remaining.readableBytes()).retain())
        ctx.pipeline().remove(this)
    }

    /**
     * Walks the handshake packet and returns -1, 0 or the end offset; e.g. a 40-byte packet behind
     * a one-byte length returns 41. A varint longer than five bytes throws, which channelRead
     * treats like a non-matching handshake.
     */
    private fun handshake(data: ByteArray): Int {
        var at = 0
        fun varInt(): Int? {
            var out = 0
            for (index in 0..4) {
                if (at == data.size) return null
                val byte = data[at++].toInt() and 0xff
                out = out or ((byte and 0x7f) shl (7 * index))
                if (byte and 0x80 == 0) return out
            }
            error("varint")
        }
        val length = varInt() ?: return 0
        if (length !in 1..512) return -1
        val end = at + length
        if (data.size < end) return 0
        if (varInt() != 0) return -1
        varInt() ?: return -1
        val hostLength = varInt() ?: return -1
        // The +3 leaves room for the two port bytes and at least one byte of the final varint
        // inside the packet.
        if (hostLength !in 1..255 || at + hostLength + 3 > end) return -1
        val address = String(data, at, hostLength, Charsets.UTF_8)
        // Skips the two port bytes without reading them.
        at += hostLength + 2
        if (varInt() != 1 || at != end || !address.endsWith(MIGRATION_MARKER)) return -1
        return end
    }
}
