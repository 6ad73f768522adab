package app.fenvevo.protocol

/** A malformed or truncated protocol value. */
class ProtocolException(message: String) : RuntimeException(message)
