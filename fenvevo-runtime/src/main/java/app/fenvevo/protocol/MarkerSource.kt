package app.fenvevo.protocol

/**
 * The marker set the engine resolves per MARKERS exchange.
 */
interface MarkerSource {
  /**
   * Resolve the set. When [have] equals the set's revision the returned
   * info carries `unchanged = true` and no layers.
   */
  fun markers(have: Long): MarkerSetInfo
}
