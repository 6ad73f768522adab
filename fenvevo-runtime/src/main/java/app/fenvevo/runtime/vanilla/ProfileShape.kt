/*
 * Probes a profile class once, in of, and keeps the chosen read routes as lambdas so later name
 * and uuid calls skip the reflection search. For each value, a unique public accessor wins over a
 * unique instance field. A name route is required, but a uuid route is optional. Reads turn any
 * failure into null, and route records the chosen path as text.
 */
package app.fenvevo.runtime.vanilla

import java.lang.reflect.Field
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.UUID

/**
 * How one profile class exposes its name and uuid: through a no-argument accessor where there is a
 * single one, otherwise through a single instance field. One probe per class, then reads.
 */
internal class ProfileShape private constructor(
    private val nameOf: (Any) -> Any?,
    private val idOf: ((Any) -> Any?)?,
    /** What the name and uuid were read from. */
    val route: String,
) {
    /**
     * Any exception from the accessor or field read, or a non-String result, gives null instead of
     * propagating.
     */
    fun name(profile: Any): String? = try { nameOf(profile) as? String } catch (_: Throwable) { null }

    /**
     * Gives null when no uuid route was found, when the read throws, or when the result is not a
     * UUID.
     */
    fun uuid(profile: Any): UUID? = try { idOf?.invoke(profile) as? UUID } catch (_: Throwable) { null }

    companion object {
        fun of(type: Class<*>): ProfileShape? {
            val nameMethod = accessor(type, String::class.java)
            val idMethod = accessor(type, UUID::class.java)
            val nameField = field(type, String::class.java)
            val idField = field(type, UUID::class.java)

            val nameOf: (Any) -> Any?
            nameOf = if (nameMethod != null) {
                { p -> nameMethod.invoke(p) }
            } else {
                // With neither a unique String accessor nor a unique String field the class gets
                // no shape at all, whereas a missing uuid only leaves idOf null.
                val f = nameField ?: return null
                { p -> f.get(p) }
            }

            val idOf: ((Any) -> Any?)? = when {
                idMethod != null -> { p -> idMethod.invoke(p) }
                idField != null -> { p -> idField.get(p) }
                else -> null
            }

            // For example, a name() accessor plus a uuid field called id gives "name() and field
            // id".
            val nameRoute = if (nameMethod != null) "${nameMethod.name}()" else "field ${nameField?.name}"
            val idRoute = if (idMethod != null) "${idMethod.name}()" else if (idField != null) "field ${idField.name}" else "no uuid"
            return ProfileShape(nameOf, idOf, "$nameRoute and $idRoute")
        }

        /** The single public instance accessor returning `returns`. `toString` makes a record ambiguous; drop it. */
        private fun accessor(type: Class<*>, returns: Class<*>): Method? {
            val candidates = ArrayList<Method>(2)
            val methods = try { type.methods } catch (_: Throwable) { return null }
            for (m in methods) {
                if (m.declaringClass == Any::class.java) continue
                if (Modifier.isStatic(m.modifiers)) continue
                if (m.parameterCount != 0) continue
                if (m.returnType != returns) continue
                if (m.name == "toString") continue
                candidates.add(m)
            }
            // Zero or several matches both count as no accessor, which sends of to the field
            // fallback.
            if (candidates.size != 1) return null
            // If making the method accessible fails, it is still returned, whereas field then
            // gives null.
            return try { candidates[0].apply { isAccessible = true } } catch (_: Throwable) { candidates[0] }
        }

        /** The single instance field of `returns`, including inherited. */
        private fun field(type: Class<*>, returns: Class<*>): Field? {
            val candidates = ArrayList<Field>(2)
            var c: Class<*>? = type
            // Fields from every ancestor below Object are pooled, so a String in a superclass and
            // another in the subclass make the lookup fail.
            while (c != null && c !== Any::class.java) {
                val fields = try { c.declaredFields } catch (_: Throwable) { return null }
                for (f in fields) {
                    if (Modifier.isStatic(f.modifiers)) continue
                    if (f.type == returns) candidates.add(f)
                }
                c = c.superclass
            }
            if (candidates.size != 1) return null
            return try { candidates[0].apply { isAccessible = true } } catch (_: Throwable) { null }
        }
    }
}
