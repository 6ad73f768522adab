package app.fenvevo.protocol

/** Supplies the proxied backends. */
interface BackendSource {
    /** One entry per proxied backend. */
    fun backends(): List<BackendInfo>

    /**
     * The address of the backend named [name], or null when no backend has
     * that name.
     */
    fun addressOf(name: String): String? = backends().firstOrNull { it.name == name }?.address
}
