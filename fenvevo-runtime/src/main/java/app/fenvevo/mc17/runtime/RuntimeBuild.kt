package app.fenvevo.mc17.runtime

import java.util.Properties

object RuntimeBuild {
    private val maxName = 128
    private val build = Properties().apply {
        RuntimeBuild::class.java.classLoader.getResourceAsStream("app/fenvevo/mc17/runtime/build.properties")
            ?.use { load(it) }
    }

    fun report(): String {
        // A missing or non-numeric version, zero or below, gives an empty report. Version 12 and
        // name "fenvevo" give "12:fenvevo".
        val version = build.getProperty("version", "0").toLongOrNull() ?: return ""
        val name = build.getProperty("name", "")
        // Names must be 1..128 printable ASCII characters with no spaces or control codes.
        if (version <= 0 || name.isEmpty() || name.length > maxName ||
            name.any { it.code !in 33..126 }) return ""
        return "$version:$name"
    }
}
