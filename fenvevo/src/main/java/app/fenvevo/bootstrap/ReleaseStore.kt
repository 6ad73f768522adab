package app.fenvevo.bootstrap

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

/** Where runtime releases live. */
interface ReleaseStore {
  /**
   * [etag] is null when none is remembered. The result may itself be null.
   */
  fun manifest(etag: String?): ManifestFetch?

  fun fetch(path: String, maxBytes: Long): ByteArray
}

/** Reads [stream] to its end, failing once more than [maxBytes] have arrived. */
fun read(stream: InputStream, maxBytes: Long): ByteArray {
  val out = ByteArrayOutputStream()
  val chunk = ByteArray(16 * 1024)
  var total = 0L
  while (true) {
    val n = stream.read(chunk)
    if (n < 0) break
    total += n
    // The limit is checked before the chunk is kept, so at most one 16 KiB read goes past it. A
    // stream of exactly [maxBytes] bytes is accepted.
    if (total > maxBytes) throw IOException("the response is over $maxBytes bytes")
    out.write(chunk, 0, n)
  }
  return out.toByteArray()
}
