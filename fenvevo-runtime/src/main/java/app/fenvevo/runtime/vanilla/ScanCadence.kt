package app.fenvevo.runtime.vanilla

/**
 * How long to wait before the next world scan: briskly while the server is coming up and no world
 * or no live level is known yet, at an easy pace once both are, or once [impatientUntil] (a time in
 * epoch milliseconds) has passed.
 */
internal class ScanCadence(private val impatientUntil: Long) {

    fun secondsUntilNextScan(worlds: Int, levels: Int): Long =
        if (System.currentTimeMillis() < impatientUntil && (worlds == 0 || levels == 0)) EAGER_SECONDS
        else STEADY_SECONDS

    private companion object {
        const val EAGER_SECONDS = 2L
        const val STEADY_SECONDS = 30L
    }
}
