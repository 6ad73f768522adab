/*
 * Time state for one dimension: the day time plus cycling and fixed flags.
 */
package app.fenvevo.protocol

data class TimeInfo(
    val dimension: String,
    val dayTime: Long,
    val cycling: Boolean,
    val fixed: Boolean = false
)
