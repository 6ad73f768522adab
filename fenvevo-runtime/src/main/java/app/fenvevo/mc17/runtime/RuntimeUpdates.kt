package app.fenvevo.mc17.runtime

import app.fenvevo.api.BootstrapContext

/** Tells the loader a newer runtime exists; loaders without the method are skipped. */
fun BootstrapContext.notifyRuntimeUpdate(version: Long) {
    // Older loaders lack this method and throw NoSuchMethodError, which makes the call a no-op.
    try { runtimeUpdateAvailable(version) } catch (_: NoSuchMethodError) { }
}
