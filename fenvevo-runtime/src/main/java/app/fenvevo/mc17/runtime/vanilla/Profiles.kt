package app.fenvevo.mc17.runtime.vanilla

/**
 * Finds the GameProfile a class holds and the shape of a profile type, each
 * resolved once per class and kept.
 */
object Profiles {
    /** Class name of the authlib profile type. */
    const val PROFILE = "com.mojang.authlib.GameProfile"

    /** Whether [type] holds a profile field. */
    fun holds(type: Class<*>): Boolean = fieldOn(type) != null

    /** The profile field of [type], searched once and kept, or null once it is known not to hold one. */
    @Synchronized
    fun fieldOn(type: Class<*>): java.lang.reflect.Field? =
        if (fields.containsKey(type)) {
            // containsKey, not a null check, tells a cached negative result apart from a type
            // never searched.
            fields[type]
        } else {
            // Null results are stored too, so a type without a profile is searched only once. Both
            // maps are guarded by the object's lock.
            search(type).also { fields[type] = it }
        }

    /** The shape of [type]'s profile, resolved once and kept, including a null result. */
    @Synchronized
    fun shapeOf(type: Class<*>): ProfileShape? =
        if (shapes.containsKey(type)) {
            shapes[type]
        } else {
            ProfileShape.of(type).also { shapes[type] = it }
        }

    private val fields = HashMap<Class<*>, java.lang.reflect.Field?>()

    private val shapes = HashMap<Class<*>, ProfileShape?>()

    private fun search(type: Class<*>): java.lang.reflect.Field? {
        // Skipped classes and enums are never searched, and they are cached as holding no profile.
        if (Reflect.skip(type)) {
            return null
        }
        var c: Class<*>? = type
        while (c != null && c != Any::class.java) {
            val declared = try {
                c.declaredFields
            } catch (_: Throwable) {
                return null
            }
            for (field in declared) {
                // The type is matched by class name, so the authlib class need not be loaded here
                // or come from this class loader.
                if (field.type.name == PROFILE) {
                    // The first match wins, and the given class is searched before its
                    // superclasses.
                    return try {
                        field.apply { isAccessible = true }
                    } catch (_: Throwable) {
                        null
                    }
                }
            }
            c = c.superclass
        }
        return null
    }
}
