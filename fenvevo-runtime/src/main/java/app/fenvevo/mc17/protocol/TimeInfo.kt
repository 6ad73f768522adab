package app.fenvevo.mc17.protocol

/** One world's relative time. */
data class TimeInfo(
    val dimension: String,
    val dayTime: Long,
    val cycling: Boolean,
    val fixed: Boolean = false,
)
