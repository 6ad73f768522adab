package app.fenvevo.bootstrap

/** A runtime jar that would not load or start. */
class RuntimeLoadException(message: String, cause: Throwable? = null) : Exception(message, cause)
