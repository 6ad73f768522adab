package app.fenvevo.protocol

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * A fresh SHA-256 digest per call; a failure to obtain one surfaces as an
 * exception.
 */
@Throws(NoSuchAlgorithmException::class)
fun sha256(): MessageDigest = MessageDigest.getInstance("SHA-256")

/** 1..64 chars, every char printable ASCII other than space (0x21..0x7e). */
fun validBackendName(name: String): Boolean =
    name.length in 1..Protocol.MAX_BACKEND_NAME_LEN && name.all { it.code in 0x21..0x7e }
