package app.fenvevo.mc17.protocol

/**
 * Supplies each dimension's relative time.
 */
interface TimeSource {
    /**
     * Each entry names its own dimension in TimeInfo.dimension.
     */
    fun times(): List<TimeInfo>
}
