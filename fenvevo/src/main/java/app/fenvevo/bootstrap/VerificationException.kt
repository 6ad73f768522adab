package app.fenvevo.bootstrap

/** A release that does not check out: a bad signature, an untrusted key, or bytes that do not match their manifest. */
class VerificationException(message: String) : Exception(message)
