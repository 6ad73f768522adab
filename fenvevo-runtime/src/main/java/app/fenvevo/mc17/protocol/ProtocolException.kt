package app.fenvevo.mc17.protocol

/** A payload does not parse. */
class ProtocolException(message: String) : RuntimeException(message)
