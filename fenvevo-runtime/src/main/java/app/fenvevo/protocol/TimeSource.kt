/*
 * Supplies the current time state as a list of TimeInfo entries.
 */
package app.fenvevo.protocol

interface TimeSource {
    fun times(): List<TimeInfo>
}
