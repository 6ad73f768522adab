package app.fenvevo.protocol

/** Supplies the list of online players. */
interface PlayerSource {
    /** Every player currently online. */
    fun players(): List<PlayerInfo>
}
