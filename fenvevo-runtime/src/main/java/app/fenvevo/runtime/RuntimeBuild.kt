package app.fenvevo.runtime

import java.util.Properties

/**
 * The runtime's own release identity, read once from
 * `app/fenvevo/runtime/build.properties` on the class path.
 */
internal object RuntimeBuild {
    /**
     * A missing resource leaves props empty, and report() then returns empty because version
     * defaults to 0.
     */
    private val props = Properties().apply {
        RuntimeBuild::class.java.classLoader.getResourceAsStream("app/fenvevo/runtime/build.properties")
            ?.use(::load)
    }

    /** `release:name` from the build file, or empty when it carries no usable identity. */
    fun report(): String {
        val release = props.getProperty("version", "0").toLongOrNull() ?: return ""
        val name = props.getProperty("name", "")
        // Name must be 1 to 128 printable ASCII characters with no spaces; version 12 and name abc
        // give "12:abc".
        val valid = release > 0 && name.length in 1..128 && name.all { it.code in 33..126 }
        return if (valid) "$release:$name" else ""
    }
}
