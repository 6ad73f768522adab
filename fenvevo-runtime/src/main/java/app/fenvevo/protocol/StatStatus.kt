/*
 * Integer codes for three stat outcomes: present, absent, and present with a digest.
 */
package app.fenvevo.protocol

object StatStatus {
    const val PRESENT: Int = 0
    const val ABSENT: Int = 1
    const val PRESENT_WITH_DIGEST: Int = 2
}
