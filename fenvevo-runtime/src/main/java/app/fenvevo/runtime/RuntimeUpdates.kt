package app.fenvevo.runtime

import app.fenvevo.api.BootstrapContext

/** Tells the loader a newer runtime exists; loaders without the method are skipped. */
internal fun notifyRuntimeUpdate(context: BootstrapContext, version: Long) {
    // Older loaders lack this method and throw NoSuchMethodError (or AbstractMethodError where
    // the interface has it but their context does not), which makes the call a no-op.
    try { context.runtimeUpdateAvailable(version) } catch (_: NoSuchMethodError) { } catch (_: AbstractMethodError) { }
}
