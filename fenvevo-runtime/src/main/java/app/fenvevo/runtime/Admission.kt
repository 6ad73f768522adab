package app.fenvevo.runtime

/**
 * Lets each request in once. The event stream and requests read on the game
 * port share one [Admission], so a request that arrives both ways, or twice,
 * is served once. Only the last [REMEMBERED] nonces are kept.
 */
class Admission {
    private val admitted = object : LinkedHashMap<String, Unit>() {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Unit>?) = size > REMEMBERED
    }

    /** True the first time a nonce (a console request's challenge) is seen, false after. */
    @Synchronized fun accept(request: UploadRequest): Boolean {
        val nonce = if (request.operation == "console") request.challenge else request.nonce
        return admitted.put(nonce, Unit) == null
    }

    private companion object {
        const val REMEMBERED = 4096
    }
}
