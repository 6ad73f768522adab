/*
 * Pairs a body writer and an optional region prepare time with a cleanup hook that close runs.
 */
package app.fenvevo.mc17.runtime

import java.io.Closeable
import java.io.DataOutputStream

/**
 * A prepared upload body plus the resources it owns.
 */
class PreparedUpload(
    val regionPrepareMillis: Long?,
    val write: (DataOutputStream) -> Unit,
    private val cleanup: () -> Unit = {},
) : Closeable {
    override fun close() = cleanup()
}
