/*
 * Turns a section-sign formatted string into an Adventure chat component, finding Adventure by
 * reflection through the given class loader. Classes, the serializer and both methods are resolved
 * once at construction. component first tries the serializer's deserialize, then falls back to
 * Component.text on the code-stripped text, and returns null when neither is available. Every
 * reflective step is wrapped in runCatching, so a missing class or method gives null rather than
 * an exception.
 */
package app.fenvevo.runtime

import java.lang.reflect.Method

/** Runtime-probed Adventure components for clickable chat. */
class AdventureChat(private val loader: ClassLoader?) {
    private val componentType = classOrNull(COMPONENT)
    private val serializerType = classOrNull(LEGACY)
    /**
     * Prefers a serializer built to use the section sign and extract URLs, so links become
     * clickable; the stock legacySection serializer is the fallback.
     */
    private val serializer = urlSerializer() ?: legacySerializer()
    private val deserialize = serializerType?.let { methodOrNull(it, "deserialize", String::class.java) }
    private val plainText = componentType?.let { methodOrNull(it, "text", String::class.java) }

    fun component(styled: String): Any? {
        val rich = serializer?.let { runCatching { deserialize?.invoke(it, styled) }.getOrNull() }
        return rich ?: runCatching { plainText?.invoke(null, Chat.plain(styled)) }.getOrNull()
    }

    private fun urlSerializer(): Any? = runCatching {
        val type = serializerType ?: return@runCatching null
        val builder = type.getMethod("builder").invoke(null)
        val builderType = classOrNull("$LEGACY\$Builder") ?: return@runCatching null
        builderType.getMethod("character", Char::class.javaPrimitiveType).invoke(builder, '\u00A7')
        builderType.getMethod("extractUrls").invoke(builder)
        builderType.getMethod("build").invoke(builder)
    }.getOrNull()

    private fun legacySerializer(): Any? = runCatching {
        serializerType?.getMethod("legacySection")?.invoke(null)
    }.getOrNull()

    private fun classOrNull(name: String): Class<*>? = runCatching {
        // Passing false loads the class without running its static initialisers.
        Class.forName(name, false, loader)
    }.getOrNull()

    private fun methodOrNull(type: Class<*>, name: String, vararg parameters: Class<*>): Method? =
        runCatching { type.getMethod(name, *parameters) }.getOrNull()

    private companion object {
        const val COMPONENT = "net.kyori.adventure.text.Component"
        const val LEGACY = "net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer"
    }
}
