package app.fenvevo.mc17.runtime.vanilla

import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.UUID

/**
 * How one player profile type exposes its name and unique id, resolved once per
 * class: through the single no-argument method returning the value's type, or
 * else through the single instance field holding it.
 */
class ProfileShape private constructor(
    private val nameOf: (Any) -> Any?,
    private val idOf: ((Any) -> Any?)?,
    val route: String,
) {
    /**
     * Any failure inside the accessor call or field read yields null, as does a result that is not
     * a String.
     */
    fun name(profile: Any): String? =
        try {
            nameOf(profile) as? String
        } catch (_: Throwable) {
            null
        }

    fun uuid(profile: Any): UUID? =
        try {
            // Null both when no UUID route was found and when reading it fails.
            idOf?.invoke(profile) as? UUID
        } catch (_: Throwable) {
            null
        }

    companion object {
        /** Null when the type has neither a single String accessor nor a single String field. */
        fun of(type: Class<*>): ProfileShape? {
            // Methods and fields are both looked up. When a method is found, it wins over a field
            // for the same value.
            val name = accessor(type, String::class.java)
            val id = accessor(type, UUID::class.java)
            val nameField = field(type, String::class.java)
            val idField = field(type, UUID::class.java)
            if (name == null && nameField == null) return null

            val nameOf: (Any) -> Any? =
                if (name != null) ({ it -> name.invoke(it) }) else ({ it -> nameField!!.get(it) })
            val idOf: ((Any) -> Any?)? =
                when {
                    id != null -> ({ it -> id.invoke(it) })
                    idField != null -> ({ it -> idField.get(it) })
                    else -> null
                }

            // Records the routes taken, for example "name() and field id" or "field name and no
            // uuid".
            val via =
                (if (name != null) "${name.name}()" else "field ${nameField!!.name}") +
                    " and " + (if (id != null) "${id.name}()" else idField?.let { "field ${it.name}" } ?: "no uuid")

            return ProfileShape(nameOf, idOf, via)
        }

        /**
         * The one public no-argument instance method of [type] returning [returns],
         * other than toString and members of Object, or null when there is none or
         * more than one.
         */
        private fun accessor(
            type: Class<*>,
            returns: Class<*>,
        ): Method? {
            val hits = ArrayList<Method>(2)
            val methods = try {
                type.methods
            } catch (_: Throwable) {
                return null
            }
            for (m in methods) {
                // This drops getClass, hashCode and the other Object members. A toString override
                // is declared by the subclass, so this test misses it and the separate check below
                // is needed.
                if (m.declaringClass == Any::class.java) continue
                if (Modifier.isStatic(m.modifiers) || m.parameterCount != 0) continue
                if (m.returnType != returns) continue
                // toString returns a String but is never the member we want.
                if (m.name == "toString") continue
                hits.add(m)
            }
            // Two candidates mean no answer, not the first one.
            if (hits.size != 1) return null
            // If access cannot be forced, the method is still returned. A failed call later is
            // caught in name and uuid.
            return try {
                hits[0].also { it.isAccessible = true }
            } catch (_: Throwable) {
                hits[0]
            }
        }

        private fun field(
            type: Class<*>,
            holds: Class<*>,
        ): java.lang.reflect.Field? {
            val hits = ArrayList<java.lang.reflect.Field>(2)
            var t: Class<*>? = type
            // Fields are counted across the whole superclass chain. One String in a parent and one
            // in the child make two hits, so there is no answer.
            while (t != null && t != Any::class.java) {
                val declared = try {
                    t.declaredFields
                } catch (_: Throwable) {
                    return null
                }
                for (f in declared) {
                    if (!Modifier.isStatic(f.modifiers) && f.type == holds) hits.add(f)
                }
                t = t.superclass
            }
            if (hits.size != 1) return null
            // Unlike accessor, a field that cannot be made accessible is dropped here.
            return try {
                hits[0].also { it.isAccessible = true }
            } catch (_: Throwable) {
                null
            }
        }
    }
}
