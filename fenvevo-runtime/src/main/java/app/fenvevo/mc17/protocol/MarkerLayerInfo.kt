package app.fenvevo.mc17.protocol

/** A named, prioritised group of map overlays from MARKERS. */
class MarkerLayerInfo(
    val id: String,
    val label: String,
    val priority: Int,
    val markers: List<MarkerInfo>,
)
