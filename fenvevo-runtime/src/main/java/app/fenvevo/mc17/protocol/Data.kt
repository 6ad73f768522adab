package app.fenvevo.mc17.protocol

import java.security.MessageDigest

/** A fresh SHA-256 hasher. */
fun sha256(): MessageDigest = MessageDigest.getInstance("SHA-256")

/** A backend name: 1..64 printable ASCII characters without spaces. */
fun validBackendName(name: String): Boolean =
    name.length in 1..Protocol.MAX_BACKEND_NAME_LEN && name.all { it.code in 33..126 }
