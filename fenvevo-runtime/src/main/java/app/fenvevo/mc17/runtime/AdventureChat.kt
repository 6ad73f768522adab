package app.fenvevo.mc17.runtime

import java.lang.reflect.Method

/**
 * Builds an Adventure [net.kyori.adventure.text.Component] from a section-coded string via the
 * legacy serialiser, by reflection, so the class resolves only where it exists. URL extraction is
 * switched on where the serialiser allows so links stay clickable.
 */
internal class AdventureChat(private val loader: ClassLoader?) {
    private val componentType = classOrNull(COMPONENT)
    private val serializerType = classOrNull(LEGACY)
    /**
     * Prefers the builder-made serialiser with URL extraction, falls back to the stock
     * legacySection one, and is null when Adventure is absent.
     */
    private val serializer = urlSerializer() ?: legacySerializer()
    private val deserialize = serializerType?.let { it.methodOrNull("deserialize", String::class.java) }
    private val plainText = componentType?.let { it.methodOrNull("text", String::class.java) }

    /** A rich Component when Adventure is present, otherwise a plain Component from the stripped
     *  text, or null when even Adventure is unavailable. */
    fun component(styled: String): Any? {
        // Any reflective failure gives null, so the plain-text path below is tried instead of
        // throwing.
        val rich: Any? = serializer?.let { runCatching { deserialize?.invoke(it, styled) }.getOrNull() }
        if (rich != null) return rich
        return runCatching { plainText?.invoke(null, Chat.plain(styled)) }.getOrNull()
    }

    /**
     * The return null inside runCatching returns from urlSerializer itself; any missing builder
     * method also ends as null.
     */
    private fun urlSerializer(): Any? = runCatching {
        val ser = serializerType ?: return null
        val builder = ser.getMethod("builder").invoke(null)
        val builderType = classOrNull("$LEGACY\$Builder") ?: return null
        builderType.getMethod("character", Char::class.javaPrimitiveType).invoke(builder, '§')
        builderType.getMethod("extractUrls").invoke(builder)
        builderType.getMethod("build").invoke(builder)
    }.getOrNull()

    private fun legacySerializer(): Any? = runCatching {
        serializerType?.getMethod("legacySection")?.invoke(null)
    }.getOrNull()

    private fun classOrNull(name: String): Class<*>? = runCatching {
        // Loads without running static initialisers; a missing class gives null rather than an
        // exception.
        Class.forName(name, false, loader)
    }.getOrNull()

    private fun Class<*>.methodOrNull(name: String, vararg parameters: Class<*>): Method? = runCatching {
        getMethod(name, *parameters)
    }.getOrNull()

    private companion object {
        const val COMPONENT = "net.kyori.adventure.text.Component"
        const val LEGACY = "net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer"
    }
}
