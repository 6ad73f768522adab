package app.fenvevo.protocol

/** The resolved marker set the engine hands a MARKERS exchange. */
class MarkerSetInfo(
  /** The set revision. */
  val revision: Long,
  /** True when the client's revision already matches. */
  val unchanged: Boolean = false,
  /** True when the set was cut short. */
  val truncated: Boolean = false,
  val layers: List<MarkerLayerInfo> = emptyList(),
)
