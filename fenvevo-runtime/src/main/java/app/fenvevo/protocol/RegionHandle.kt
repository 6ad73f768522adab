package app.fenvevo.protocol

import java.io.Closeable

/** The read surface of one open region dataset. */
interface RegionHandle : Closeable {
    val info: RegionInfo

    /** Reads into [buffer], returning the bytes written. */
    fun read(buffer: ByteArray): Int

    /** True when the region is torn. */
    fun torn(): Boolean
}
