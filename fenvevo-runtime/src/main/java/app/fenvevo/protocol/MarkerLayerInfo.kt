package app.fenvevo.protocol

/** One layer as decoded from a MARKERS reply. */
class MarkerLayerInfo(
  val id: String,
  val label: String,
  /** Layer stacking weight. */
  val priority: Int,
  val markers: List<MarkerInfo>,
)
