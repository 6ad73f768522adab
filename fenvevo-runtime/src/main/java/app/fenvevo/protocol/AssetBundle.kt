package app.fenvevo.protocol

import java.io.Closeable

/**
 * A verified asset source. [digest] is known up front; bytes stream on demand
 * via [read]. [refusal] is a user-facing reason when this side declines to serve.
 */
interface AssetBundle : Closeable {
    /** Non-null when this side declines to serve. */
    val refusal: String?

    /** Byte length of the stream. */
    val length: Long
    /**
     * Number of files carried by the stream, reported alongside length and digest.
     */
    val fileCount: Int
    /** Per-namespace summary. */
    val namespaces: List<AssetNamespace>

    /** Digest of the stream. */
    val digest: ByteArray

    /** Fill [buffer] and return the number of bytes read. */
    fun read(buffer: ByteArray): Int
}
