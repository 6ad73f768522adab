package app.fenvevo.mc17.protocol

import java.io.Closeable

/**
 * An opened region: a forward-only byte stream plus the size and mtime captured at open
 * time. [torn] reports whether the file changed meanwhile.
 */
interface RegionHandle : Closeable {
    /**
     * Captured at open. Length and modTimeMillis do not follow later writes; torn() reports those
     * instead.
     */
    val info: RegionInfo

    /**
     * Reads up to `buffer.size` bytes starting at the current offset, which it then advances.
     * Returns the count read, or a negative value at the end.
     */
    fun read(buffer: ByteArray): Int

    /** True once the file has been modified since open. */
    fun torn(): Boolean
}
