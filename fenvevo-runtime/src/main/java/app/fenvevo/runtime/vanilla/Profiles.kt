package app.fenvevo.runtime.vanilla

import java.lang.reflect.Field
import java.util.HashMap

/**
 * Finds the mojang-authlib `GameProfile` field on a class and how profile classes expose their
 * name and uuid; each is probed once per class and cached.
 */
internal object Profiles {
    /** Class name of mojang-authlib's profile. */
    const val PROFILE = "com.mojang.authlib.GameProfile"

    /** True when [type] (or any ancestor) carries the profile field. */
    fun holds(type: Class<*>): Boolean = fieldOn(type) != null

    /** The `GameProfile`-typed field declared on [type] or an ancestor, probed once and cached. */
    @Synchronized
    fun fieldOn(type: Class<*>): Field? = if (type in fields) fields[type] else search(type).also { fields[type] = it }

    /** How [type] exposes its name and uuid, probed once per class and cached. */
    @Synchronized
    fun shapeOf(type: Class<*>): ProfileShape? =
        if (type in shapes) shapes[type] else ProfileShape.of(type).also { shapes[type] = it }

    /**
     * Null results are cached too; the contains check keeps a cached null from triggering a second
     * search.
     */
    private val fields = HashMap<Class<*>, Field?>()

    private val shapes = HashMap<Class<*>, ProfileShape?>()

    private fun search(type: Class<*>): Field? {
        if (Reflect.skip(type)) return null
        var c: Class<*>? = type
        while (c != null && c !== Any::class.java) {
            for (f in try { c.declaredFields } catch (_: Throwable) { return null }) {
                // Matching by name rather than by class works whichever loader defined
                // GameProfile.
                if (f.type.name == PROFILE) {
                    // The first match, searching from the subclass upward, wins; if it cannot be
                    // opened the search ends with null.
                    return runCatching { f.isAccessible = true; f }.getOrNull()
                }
            }
            c = c.superclass
        }
        return null
    }
}
