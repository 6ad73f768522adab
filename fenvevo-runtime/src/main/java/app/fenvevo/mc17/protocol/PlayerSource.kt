package app.fenvevo.mc17.protocol

/** Supplies the current player list. */
interface PlayerSource {
    /**
     * Withheld entries have an empty dimension, so check positioned before using coordinates.
     */
    fun players(): List<PlayerInfo>
}
