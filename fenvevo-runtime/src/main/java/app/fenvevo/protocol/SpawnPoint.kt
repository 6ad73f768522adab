package app.fenvevo.protocol

/** A dimension's spawn point, in whole block coordinates. */
data class SpawnPoint(val x: Int, val y: Int, val z: Int)
