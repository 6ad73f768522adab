@file:JvmName("UploadDataKt")

package app.fenvevo.runtime

/**
 * The output is lowercase with two digits per byte: bytes 0x0a and 0xff give "0aff".
 */
fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it.toInt() and 0xff) }
