@file:JvmName("UploadDataKt")

package app.fenvevo.mc17.runtime

// Lowercase hex, two digits per byte.
fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it.toInt() and 0xff) }
