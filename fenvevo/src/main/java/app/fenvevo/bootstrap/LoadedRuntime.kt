package app.fenvevo.bootstrap

import app.fenvevo.api.FenvevoRuntime

/**
 * One runtime as [RuntimeHost] holds it: its [version], the [loader] that owns its classes, and the [runtime] itself.
 */
class LoadedRuntime(
    val version: Long,
    val loader: RuntimeClassLoader,
    val runtime: FenvevoRuntime,
)
