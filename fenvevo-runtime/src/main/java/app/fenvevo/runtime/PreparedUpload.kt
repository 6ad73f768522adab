/*
 * Bundles an upload body writer with an optional region prepare time and a cleanup action run by
 * close().
 */
package app.fenvevo.runtime

import java.io.Closeable
import java.io.DataOutputStream

internal class PreparedUpload(val regionPrepareMillis: Long?, val write: (DataOutputStream) -> Unit, private val cleanup: () -> Unit = {}) : Closeable {
    override fun close() = cleanup()
}
