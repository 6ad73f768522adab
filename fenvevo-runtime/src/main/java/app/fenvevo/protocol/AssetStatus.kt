/*
 * Result codes for asset requests, one per outcome, numbered 0 through 4.
 */
package app.fenvevo.protocol

object AssetStatus {
    const val OK = 0
    const val NONE = 1
    const val NOT_MODIFIED = 2
    const val REFUSED = 3
    const val ERROR = 4
}
