package app.fenvevo.mc17.protocol

/**
 * One MARKERS reply: the server advertises [revision] and, when nothing changed, reports
 * [unchanged] with no layer list. [truncated] means the set was cut short of a limit.
 */
class MarkerSetInfo(
    val revision: Long,
    val unchanged: Boolean = false,
    val truncated: Boolean = false,
    val layers: List<MarkerLayerInfo> = emptyList(),
)
